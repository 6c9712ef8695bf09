// Stand-in for catnip's SuperByteBuffer: a model buffer with a transform and render state; rendering only counts (no geometry here).
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public class SuperByteBuffer {

    /** How many times any buffer has been rendered. */
    public static int renderCount;

    private final Matrix4f transforms = new Matrix4f();
    private final List<SpriteShiftEntry> shifts = new ArrayList<>();
    private int light = -1;
    private int color = 0xFFFFFFFF;
    private boolean diffuse = true;

    /**
     * The model is ignored, unlike catnip's buffer, which holds its vertex data.
     */
    public SuperByteBuffer(Object model) {
    }

    public int getColor() {
        return color;
    }

    /** Counts the render and resets the transform and state, as a real buffer does after drawing. */
    public void renderInto(PoseStack ms, VertexConsumer builder) {
        // No vertices reach the builder and the pose stack is not read, whereas catnip draws the
        // transformed model.
        renderCount++;
        reset();
    }

    public SuperByteBuffer reset() {
        transforms.identity();
        shifts.clear();
        light = -1;
        color = 0xFFFFFFFF;
        diffuse = true;
        return this;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transforms.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer rotate(Quaternionfc quaternion) {
        transforms.rotate(quaternion);
        return this;
    }

    public SuperByteBuffer rotate(float radians, Direction.Axis axis) {
        if (radians == 0) return this;
        return rotate(new Quaternionf().rotationAxis(radians, axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0,
                axis == Direction.Axis.Z ? 1 : 0));
    }

    public SuperByteBuffer rotate(float radians, Direction direction) {
        if (radians == 0) return this;
        return rotate(new Quaternionf().rotationAxis(radians, direction.getStepX(), direction.getStepY(), direction.getStepZ()));
    }

    public SuperByteBuffer rotateYDegrees(float degrees) {
        return rotate((float) Math.toRadians(degrees), Direction.Axis.Y);
    }

    public SuperByteBuffer rotateCentered(Quaternionfc quaternion) {
        return center().rotate(quaternion).uncenter();
    }

    public SuperByteBuffer rotateCentered(float radians, Direction direction) {
        return center().rotate(radians, direction).uncenter();
    }

    public SuperByteBuffer center() {
        return translate(.5f, .5f, .5f);
    }

    public SuperByteBuffer uncenter() {
        return translate(-.5f, -.5f, -.5f);
    }

    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    public SuperByteBuffer disableDiffuse() {
        this.diffuse = false;
        return this;
    }

    public SuperByteBuffer shiftUV(SpriteShiftEntry entry) {
        shifts.add(entry);
        return this;
    }

    /**
     * scrollV is ignored, so this only records the entry, just as shiftUV does.
     */
    public SuperByteBuffer shiftUVScrolling(SpriteShiftEntry entry, float scrollV) {
        shifts.add(entry);
        return this;
    }
}
