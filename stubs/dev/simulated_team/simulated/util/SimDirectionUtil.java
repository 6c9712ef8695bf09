// Stand-in for Simulated's direction helpers.
package dev.simulated_team.simulated.util;

import java.util.Arrays;

import net.minecraft.core.Direction;

public final class SimDirectionUtil {
    private SimDirectionUtil() {
    }

    /** The four directions square to the axis. */
    public static Direction[] getSurroundingDirections(Direction.Axis axis) {
        return Arrays.stream(Direction.values()).filter(d -> d.getAxis() != axis).toArray(Direction[]::new);
    }
}
