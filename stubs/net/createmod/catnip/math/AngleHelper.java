// Stand-in for catnip's AngleHelper: angle helpers.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public class AngleHelper {

    /** Yaw (degrees) a north-facing model is turned by to face the given horizontal direction. */
    public static float horizontalAngle(Direction facing) {
        if (facing.getAxis().isVertical()) return 0;
        float angle = facing.toYRot();
        if (facing.getAxis() == Direction.Axis.X) angle = -angle;
        return angle;
    }

    public static float rad(double angle) {
        if (angle == 0) return 0;
        return (float) (angle / 180 * Math.PI);
    }
}
