// Stand-in for Create's KineticBlockEntityRenderer: spins a buffer by the block entity's speed and the render time.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> extends SafeBlockEntityRenderer<T> {

    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        BlockState state = getRenderedBlockState(be);
        // Unlike Create, whose renderer returns early here when Flywheel visualization is active
        // for the level, this stub always draws the buffer.
        renderRotatingBuffer(be, getRotatedModel(be, state), ms, buffer.getBuffer(getRenderType(be, state)), light);
    }

    protected BlockState getRenderedBlockState(T be) {
        return be.getBlockState();
    }

    protected RenderType getRenderType(T be, BlockState state) {
        return RenderType.solid();
    }

    protected SuperByteBuffer getRotatedModel(T be, BlockState state) {
        return CachedBuffers.block(state);
    }

    public static void renderRotatingBuffer(KineticBlockEntity be, SuperByteBuffer superBuffer, PoseStack ms, VertexConsumer buffer, int light) {
        Direction.Axis axis = be.getBlockState().getBlock() instanceof IRotate rotate
                ? rotate.getRotationAxis(be.getBlockState()) : Direction.Axis.Y;
        kineticRotationTransform(superBuffer, be, axis, getAngleForBe(be, be.getBlockPos(), axis), light).renderInto(ms, buffer);
    }

    /** Angle (radians) of the block entity's rotation now: speed (rpm) times render time, plus the grid offset. */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        float time = AnimationTickHolder.getRenderTime(be.getLevel());
        float offset = getRotationOffsetForPosition(be, pos, axis);
        return ((time * be.getSpeed() * 3f / 10 + offset) % 360) / 180 * (float) Math.PI;
    }

    protected static float getRotationOffsetForPosition(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        int sum = switch (axis) {
            case X -> pos.getY() + pos.getZ();
            case Y -> pos.getX() + pos.getZ();
            case Z -> pos.getX() + pos.getY();
        };
        // Unlike Create, which adds the block entity's own rotation angle offset (such as for
        // large cogs), this stub ignores the block entity and looks only at the position's parity.
        return (sum % 2 == 0) ? 0 : 22.5f;
    }

    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, Direction.Axis axis, float angle, int light) {
        buffer.light(light);
        buffer.rotateCentered(angle, Direction.get(Direction.AxisDirection.POSITIVE, axis));
        return buffer;
    }
}
