/*
 * Draws a fluid quick connect's extender and port. Each one is slid along FACING by its own block
 * entity offset, given in pixels and interpolated with partialTicks. Each is then turned to face
 * FACING and recoloured through HoseDyedParts.dye using a copper texture location. POWERED picks
 * both the powered partial models and the powered copper texture, so the two parts switch
 * together.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlockEntity;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no fields; each frame reads everything from the block entity and its state.
 */
public class FluidQuickConnectRenderer extends SafeBlockEntityRenderer<FluidQuickConnectBlockEntity> {

    public FluidQuickConnectRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(FluidQuickConnectBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        boolean powered = state.getValue(FluidQuickConnectBlock.POWERED);
        Direction facing = state.getValue(FluidQuickConnectBlock.FACING);
        // One copper location is shared by both parts, so the extender and port always use the
        // same powered or unpowered texture.
        net.minecraft.resources.ResourceLocation copper =
                powered ? HoseDyedParts.QUICK_CONNECT_POWERED : HoseDyedParts.QUICK_CONNECT;
        render(be, powered ? HosePartialModels.QUICK_CONNECT_EXTENDER_POWERED : HosePartialModels.QUICK_CONNECT_EXTENDER,
                copper, state, facing, be.getExtenderOffset(partialTicks), light, ms, buffer);
        render(be, powered ? HosePartialModels.QUICK_CONNECT_PORT_POWERED : HosePartialModels.QUICK_CONNECT_PORT,
                copper, state, facing, be.getPortOffset(partialTicks), light, ms, buffer);
    }

    /**
     * Draws one partial, dyed for this block entity and slid pixels / 16 blocks along facing. For
     * example, facing up with an offset of 4 pixels moves it 0.25 blocks up before the facing
     * rotation.
     */
    private static void render(FluidQuickConnectBlockEntity be, PartialModel partial,
                               net.minecraft.resources.ResourceLocation copper, BlockState state, Direction facing,
                               float pixels, int light, PoseStack ms, MultiBufferSource buffer) {
        float offset = pixels / 16f;
        var model = HoseDyedParts.dye(CachedBuffers.partial(partial, state), be, copper);
        // Step components are -1, 0 or 1, so only the facing axis is moved.
        model.translate(facing.getStepX() * offset, facing.getStepY() * offset, facing.getStepZ() * offset);
        model.rotateCentered(facing.getRotation());
        model.light(light).renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
    }
}
