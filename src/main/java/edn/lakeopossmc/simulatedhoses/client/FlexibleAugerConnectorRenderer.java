/*
 * Draws the spinning shaft of a flexible auger connector each frame. The shaft partial is fetched
 * from the cached buffer store for the block's state. It is spun by the kinetic angle Create
 * computes for the block entity and its position, about the axis of the FACING property. It is
 * then turned to face FACING and drawn into the cutout-mipped layer.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the rotating shaft of a Flexible Auger Connector, turned along its facing axis.
 */
public class FlexibleAugerConnectorRenderer extends SafeBlockEntityRenderer<FlexibleAugerConnectorBlockEntity> {

    /**
     * The context is ignored and the renderer holds no fields, so rendering depends only on the
     * block entity passed in.
     */
    public FlexibleAugerConnectorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void renderSafe(FlexibleAugerConnectorBlockEntity be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(FlexibleAugerConnectorBlock.FACING);
        Direction.Axis axis = facing.getAxis();

        SuperByteBuffer shaft = CachedBuffers.partial(HosePartialModels.FLEXIBLE_AUGER_CONNECTOR_SHAFT, state);
        // Both the spin axis and the angle use the facing's axis, so a connector facing north or
        // south spins about Z, and one facing up or down spins about Y.
        KineticBlockEntityRenderer.kineticRotationTransform(
                shaft, be, axis, KineticBlockEntityRenderer.getAngleForBe(be, be.getBlockPos(), axis), light);
        // Orient the shaft model to the block's facing.
        shaft.rotateCentered(facing.getRotation()).renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
    }
}
