package edn.lakeopossmc.simulatedhoses.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where along a particle's travel it entered a fluid.
 *
 * <p>Particles don't collide with fluids, so the segment moved in one tick is walked in small
 * steps to find the point where it first goes below a fluid's surface.
 */
final class FluidSurface {

    /** Sample spacing along the segment, in blocks. */
    private static final double STEP = 0.25;

    /** The point at which the segment entered a fluid, or {@code null} if it didn't. */
    @Nullable
    static Vec3 entered(final Level level,
                        final double fromX, final double fromY, final double fromZ,
                        final double toX, final double toY, final double toZ) {
        // Already in fluid at the start: there is no entry to find.
        if (inside(level, fromX, fromY, fromZ)) return null;

        // Sample count comes from segment length. A 1-block move gives 4 samples; a zero-length
        // move still checks the end point once.
        final double dx = toX - fromX;
        final double dy = toY - fromY;
        final double dz = toZ - fromZ;
        final int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / STEP));

        // If the previous sample was above the surface, the hit is clamped to the surface.
        double lastY = fromY;

        // Starts at i = 1 because the start point was already checked by inside().
        for (int i = 1; i <= steps; i++) {
            final double t = (double) i / steps;
            final double x = fromX + dx * t;
            final double y = fromY + dy * t;
            final double z = fromZ + dz * t;

            final BlockPos pos = BlockPos.containing(x, y, z);
            final FluidState fluid = level.getFluidState(pos);
            if (!fluid.isEmpty()) {
                // E.g. a fluid of height 0.875 in block y = 63 has its surface at 63.875.
                final double surface = pos.getY() + fluid.getHeight(level, pos);
                // Only below the fluid's actual surface height counts, not the whole block.
                if (y <= surface) return new Vec3(x, lastY > surface ? surface : y, z);
            }
            // Updated for every sample that didn't hit, including ones in the air part of a fluid
            // block.
            lastY = y;
        }
        return null;
    }

    private static boolean inside(final Level level, final double x, final double y, final double z) {
        final BlockPos pos = BlockPos.containing(x, y, z);
        final FluidState fluid = level.getFluidState(pos);
        // The same surface rule as the sampling loop, so a start point counted as inside is never
        // reported as an entry.
        return !fluid.isEmpty() && y <= pos.getY() + fluid.getHeight(level, pos);
    }

    private FluidSurface() {
    }
}
