/*
 * Draws a hose winch block entity each frame in three passes: a half shaft turned by the kinetic
 * angle, a coil shown only while the hose holder is attached, and then the strand, which
 * HoseStrandRenderer draws. Both visibility overrides return true, so the renderer runs whatever
 * the camera position or view. coilScrollDirection and transform both read FACING and
 * AXIS_ALONG_FIRST_COORDINATE, so the coil texture's scroll sign and the coil's orientation follow
 * the same block state.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.AllSpriteShifts;
import com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlockEntity;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Renders the hose winch: the turning crank shaft, the hose coil, and the live strand. */
public class HoseWinchRenderer extends SafeBlockEntityRenderer<HoseWinchBlockEntity> {

    /**
     * The context is ignored; the renderer keeps no state, and all models come from shared caches.
     */
    public HoseWinchRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public boolean shouldRenderOffScreen(HoseWinchBlockEntity be) {
        // Returning true keeps the winch drawn even when the block's own bounds are off screen,
        // which a strand leaving the block would need.
        return true;
    }

    @Override
    public boolean shouldRender(HoseWinchBlockEntity be, Vec3 cameraPos) {
        // No distance or camera check is applied.
        return true;
    }

    @Override
    protected void renderSafe(HoseWinchBlockEntity be, float partialTicks, PoseStack poseStack,
                              MultiBufferSource bufferSource, int light, int overlay) {
        BlockState state = be.getBlockState();
        // The shaft direction comes from HoseWinchBlock rather than straight from FACING; its axis
        // is also the spin axis for the angle below.
        Direction facing = HoseWinchBlock.getShaftDirection(state);
        Direction.Axis axis = facing.getAxis();

        // The crank shaft spins from the block's speed.
        SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, facing);
        float angle = KineticBlockEntityRenderer.getAngleForBe(be, be.getBlockPos(), axis);
        KineticBlockEntityRenderer.kineticRotationTransform(shaft, be, axis, angle, light)
                .renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));

        // The coil is drawn only while a hose is attached, but the strand below is handed to
        // HoseStrandRenderer every frame.
        if (be.getHoseHolder().isAttached()) {
            SuperByteBuffer coil = CachedBuffers.partial(HosePartialModels.HOSE_WINCH_COIL, state);
            coil.light(light);
            // The coil texture scrolls by the winch's interpolated client angle, with its sign
            // taken from the block state.
            AbstractPulleyRenderer.scrollCoil(coil, AllSpriteShifts.HOSE_PULLEY_COIL,
                    be.getClientAngle(partialTicks), coilScrollDirection(state));
            transform(coil, state).renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));
        }

        HoseStrandRenderer.render(be, be.getHoseHolder(), partialTicks, poseStack, bufferSource);
    }

    /** Scroll direction for the coil texture, from the facing and the axis orientation. */
    private static float coilScrollDirection(BlockState state) {
        Direction facing = state.getValue(DirectionalKineticBlock.FACING);
        // For DOWN the axis direction is always NEGATIVE, so this branch yields -1 whatever the
        // axis flag holds.
        if (facing == Direction.DOWN)
            return facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? -1 : 1;
        // Otherwise the result is -1 when "negative facing" equals the flag, e.g. NORTH with the
        // flag true gives -1, and SOUTH with the flag true gives 1.
        return facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                == state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE)
                ? -1
                : 1;
    }

    /** Rotates the coil to match the block's facing, axis orientation and flip. */
    private static SuperByteBuffer transform(SuperByteBuffer buffer, BlockState state) {
        Direction facing = state.getValue(DirectionalKineticBlock.FACING);
        boolean alongFirst = state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);

        // zRotLast is 90 when exactly one of alongFirst and "facing on Z" holds, e.g. NORTH
        // without alongFirst gives 90, and EAST without it gives 0.
        float zRotLast = alongFirst ^ facing.getAxis() == Direction.Axis.Z ? 90 : 0;
        // Vertical facings without alongFirst turn a further 90 degrees about Y.
        float yRot = AngleHelper.horizontalAngle(facing) + (!alongFirst && facing.getAxis() == Direction.Axis.Y ? 90 : 0);
        // UP and DOWN tilt the coil onto its side about the south axis; horizontal facings need no
        // tilt.
        float zRot = facing == Direction.UP ? 270 : facing == Direction.DOWN ? 90 : 0;

        // A flipped block first gets a half turn about its own facing.
        if (state.getValue(HoseWinchBlock.FLIPPED))
            buffer.rotateCentered(Mth.PI, facing);
        // The turns are applied in this fixed order; they don't commute, so reordering them would
        // point the coil another way.
        buffer.rotateCentered((float) Math.toRadians(zRot), Direction.SOUTH);
        buffer.rotateCentered((float) Math.toRadians(yRot), Direction.UP);
        buffer.rotateCentered((float) Math.toRadians(zRotLast), Direction.SOUTH);
        return buffer;
    }
}
