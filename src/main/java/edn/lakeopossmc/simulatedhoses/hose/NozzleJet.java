/*
 * Simulates a nozzle's fluid jet as per-tick straight segments from a start point, bending them
 * with gravity and slowing them with drag, and reports the first entity or block a segment
 * crosses. Pressure scales both the launch speed and the number of steps. An Aim from aim or
 * aimAlong feeds trace, which checks each segment for entities through hitEntity. The class holds
 * no state.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Ballistic nozzle jet: traces the jet's path under gravity and drag and
 * reports the first entity or block it hits.
 */
public final class NozzleJet {
    /**
     * Subtracted from vertical velocity before each move; DRAG then scales velocity only after a
     * step that hit nothing.
     */
    public static final double GRAVITY = 0.04;
    public static final float DRAG = 0.98F;

    private static final double MIN_SPEED = 0.35;
    private static final double MAX_SPEED = 1.25;
    private static final int MIN_TICKS = 12;
    private static final int MAX_TICKS = 45;
    private static final double ENTITY_MARGIN = 0.25;

    private NozzleJet() {
    }

    /**
     * Linear in pressure: 0 gives 0.35 blocks per tick, 1 gives 1.25, 0.5 gives 0.8; Mth.lerp does
     * not clamp, so pressures outside 0..1 extrapolate.
     */
    public static double speed(double pressure) {
        return Mth.lerp(pressure, MIN_SPEED, MAX_SPEED);
    }

    /**
     * Step count for trace, floored: pressure 0.5 gives floor(28.5) = 28 ticks.
     */
    public static int lifetime(double pressure) {
        return Mth.floor(Mth.lerp(pressure, MIN_TICKS, MAX_TICKS));
    }

    /**
     * Start point and direction of the jet, plus two axes perpendicular to it.
     */
    public record Aim(Vec3 start, Vec3 direction, Vec3 side1, Vec3 side2) {
    }

    /**
     * Computes the jet aim from a block face, transformed into world space when
     * the block sits in a sub-level.
     */
    public static Aim aim(Level level, BlockPos pos, Direction direction, double offset) {
        Vector3d localDirection = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        // Start is the block centre pushed offset blocks out along the face direction.
        Vector3d start = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5).fma(offset, localDirection);
        // side1 is X for a vertical face and Y otherwise, so it is never parallel to the face; the
        // cross product then gives a unit side2 perpendicular to both.
        Vector3d side1 = new Vector3d(Math.abs(localDirection.y) > 0.5 ? 1.0 : 0.0, Math.abs(localDirection.y) > 0.5 ? 0.0 : 1.0, 0.0);
        Vector3d side2 = localDirection.cross(side1, new Vector3d());
        // Values are in the sub-level's local frame until here; only start is translated, while
        // the three axes are just rotated.
        SubLevel subLevel = Sable.HELPER.getContaining(level, new ChunkPos(pos));
        if (subLevel != null) {
            subLevel.logicalPose().transformPosition(start);
            subLevel.logicalPose().orientation().transform(localDirection);
            subLevel.logicalPose().orientation().transform(side1);
            subLevel.logicalPose().orientation().transform(side2);
        }
        return new Aim(vec(start), vec(localDirection), vec(side1), vec(side2));
    }

    /**
     * Builds an aim from a start point along an arbitrary direction.
     */
    public static Aim aimAlong(Vec3 start, Vec3 direction) {
        Vec3 axis = direction.normalize();
        // The seed leaves Y when the axis is nearly vertical, so the cross product cannot shrink
        // toward zero.
        Vec3 seed = Math.abs(axis.y) > 0.99 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 right = axis.cross(seed).normalize();
        // No normalize needed, since axis and right are perpendicular unit vectors.
        Vec3 up = axis.cross(right);
        return new Aim(start, axis, right, up);
    }

    private static Vec3 vec(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    public record Impact(Vec3 point, Vec3 velocity, @Nullable BlockHitResult block, @Nullable Entity entity) {
        @Nullable
        public BlockHitResult block() {
            return block;
        }

        @Nullable
        public Entity entity() {
            return entity;
        }
    }

    /**
     * Traces the jet path and returns the first entity or block hit, or
     * {@code null} if the jet exhausts its lifetime.
     */
    @Nullable
    public static Impact trace(Level level, Aim aim, double pressure, @Nullable Entity ignore) {
        Vec3 previous = aim.start();
        Vec3 velocity = aim.direction().scale(speed(pressure));
        int ticks = lifetime(pressure);
        for (int tick = 0; tick < ticks; tick++) {
            // Gravity applies before the move, so even the first segment bends down.
            velocity = velocity.subtract(0.0, GRAVITY, 0.0);
            Vec3 next = previous.add(velocity);
            BlockHitResult block = level.clip(new ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
            // A clip that begins inside a block does not stop the jet.
            boolean blocked = block.getType() != HitResult.Type.MISS && !block.isInside();
            // The entity search ends at the block hit, so an entity in front of a wall wins over
            // the wall and one behind it is never hit.
            Vec3 limit = blocked ? block.getLocation() : next;
            Impact entityImpact = hitEntity(level, previous, limit, velocity, ignore);
            if (entityImpact != null) {
                return entityImpact;
            }
            if (blocked) {
                return new Impact(block.getLocation(), velocity, block, null);
            }
            previous = next;
            velocity = velocity.scale(DRAG);
        }
        return null;
    }

    @Nullable
    private static Impact hitEntity(Level level, Vec3 start, Vec3 end, Vec3 velocity, @Nullable Entity ignore) {
        Impact best = null;
        double bestDistance = Double.MAX_VALUE;
        // The broad box is inflated by 1.0 so entities whose margin-widened box reaches the
        // segment are found; ignore is excluded.
        List<Entity> candidates = level.getEntities(ignore, new AABB(start, end).inflate(1.0), e -> !e.isSpectator() && e.isPickable());
        for (Entity entity : candidates) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(ENTITY_MARGIN).clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            // Squared distance is enough, since it only ranks hits by nearness to the segment
            // start.
            double distance = start.distanceToSqr(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Impact(hit.get(), velocity, null, entity);
            }
        }
        return best;
    }
}
