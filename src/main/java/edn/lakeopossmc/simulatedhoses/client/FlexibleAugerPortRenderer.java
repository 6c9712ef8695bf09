/*
 * Draws a flexible auger port, front or rear variant, told apart by block class. An inlet shaft
 * spins with the block's kinetic angle. The extender and port slide along FACING by offsets the
 * block entity interpolates with partialTicks. A port shaft slides with the port and spins about
 * the facing axis at an angle the block entity supplies. Every part is turned by one shared
 * quaternion from orientation, and POWERED swaps the extender and port for their powered models.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerRearPortBlock;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Flexible Auger Port / Rear Port: the rotating inlet shaft and the
 * sliding extender, port and port shaft.
 */
public class FlexibleAugerPortRenderer extends SafeBlockEntityRenderer<FlexibleAugerPortBlockEntity> {

    /**
     * The context is ignored and there are no fields; all state comes from the block entity and
     * its block state.
     */
    public FlexibleAugerPortRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void renderSafe(FlexibleAugerPortBlockEntity be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(FlexibleAugerPortBlock.FACING);
        boolean rear = state.getBlock() instanceof FlexibleAugerRearPortBlock;

        // Rear ports spin about their facing axis. Front ports read the axis from the block
        // through a cast, so a front port block must be a DirectionalAxisKineticBlock or the cast
        // throws.
        Direction.Axis axis = rear ? facing.getAxis()
                : ((DirectionalAxisKineticBlock) state.getBlock()).getRotationAxis(state);
        // For a rear port the model's local Z becomes X when facing lies along Z, and Z otherwise.
        // For example, facing north gives X and facing east or up gives Z. A front port uses its
        // rotation axis instead.
        Quaternionf port = orientation(facing, rear ? facing.getAxis() == Direction.Axis.Z
                ? Direction.Axis.X : Direction.Axis.Z : axis);

        VertexConsumer solid = buffer.getBuffer(RenderType.cutoutMipped());
        // Computed once and used only for the inlet; the port shaft below has its own angle.
        float inletAngle = KineticBlockEntityRenderer.getAngleForBe(be, be.getBlockPos(), axis);

        SuperByteBuffer inlet = CachedBuffers.partial(rear ? HosePartialModels.FLEXIBLE_AUGER_REAR_PORT_SHAFT
                : HosePartialModels.FLEXIBLE_AUGER_PORT_SHAFT, state);
        KineticBlockEntityRenderer.kineticRotationTransform(inlet, be, axis, inletAngle, light);
        inlet.rotateCentered(port).renderInto(ms, solid);

        // The block entity reports offsets in pixels, and dividing by 16 gives block units; for
        // example, an 8-pixel offset slides the part half a block.
        float extender = be.getExtenderOffset(partialTicks) / 16f;
        float portTravel = be.getPortOffset(partialTicks) / 16f;
        boolean powered = state.getValue(FlexibleAugerPortBlock.POWERED);

        // Extender and port are slid before the shared orientation is applied, each by its own
        // travel.
        slide(CachedBuffers.partial(powered ? HosePartialModels.FLEXIBLE_AUGER_PORT_EXTENDER_POWERED
                : HosePartialModels.FLEXIBLE_AUGER_PORT_EXTENDER, state), facing, extender)
                .rotateCentered(port).light(light).renderInto(ms, solid);
        slide(CachedBuffers.partial(powered ? HosePartialModels.FLEXIBLE_AUGER_PORT_PORT_POWERED
                : HosePartialModels.FLEXIBLE_AUGER_PORT_PORT, state), facing, portTravel)
                .rotateCentered(port).light(light).renderInto(ms, solid);

        // The port shaft uses the port's travel so it moves with the port, but it spins about the
        // facing axis rather than the inlet's axis.
        SuperByteBuffer portShaft = slide(CachedBuffers.partial(
                HosePartialModels.FLEXIBLE_AUGER_PORT_PORT_SHAFT, state), facing, portTravel);
        KineticBlockEntityRenderer.kineticRotationTransform(
                portShaft, be, facing.getAxis(), be.getPortShaftAngle(partialTicks), light);
        portShaft.rotateCentered(port).renderInto(ms, solid);
    }

    /**
     * Moves the model offset blocks along facing. Step components are -1, 0 or 1, so only the
     * facing axis changes; for example, east with 0.25 gives (0.25, 0, 0).
     */
    private static SuperByteBuffer slide(SuperByteBuffer model, Direction facing, float offset) {
        return model.translate(facing.getStepX() * offset, facing.getStepY() * offset, facing.getStepZ() * offset);
    }

    // Maps local +Y onto the facing direction, local +Z onto the given axis
    // and local +X onto their cross product.
    private static Quaternionf orientation(Direction facing, Direction.Axis axis) {
        Vector3f up = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vector3f inlet = new Vector3f(axis == Direction.Axis.X ? 1f : 0f,
                axis == Direction.Axis.Y ? 1f : 0f, axis == Direction.Axis.Z ? 1f : 0f);
        // The matrix columns are tangent, up and inlet. For example, facing up (0,1,0) with axis Z
        // (0,0,1) gives tangent (1,0,0), which is the identity, so the model is left as authored.
        Vector3f tangent = new Vector3f(up).cross(inlet);
        return new Matrix3f(tangent, up, inlet).getNormalizedRotation(new Quaternionf());
    }

    /**
     * Returning true stops the block's own bounds from culling this renderer.
     */
    @Override
    public boolean shouldRenderOffScreen(FlexibleAugerPortBlockEntity be) {
        return true;
    }
}
