// Stand-in for Sable's helper: which sub-level holds a position, and positions taken out through its kept pose.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SableHelper {

    @Nullable
    public SubLevel getContaining(@Nullable Level level, ChunkPos chunk) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.getSubLevel(chunk);
    }

    @Nullable
    public SubLevel getContaining(@Nullable Level level, BlockPos pos) {
        return this.getContaining(level, new ChunkPos(pos));
    }

    @Nullable
    public SubLevel getContaining(BlockEntity blockEntity) {
        return this.getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /** Moves pos (in place) from the plot of the sub-level holding it into the world; world positions stay. */
    public Vector3d projectOutOfSubLevel(Level level, Vector3d pos) {
        return this.projectOutOfSubLevel(level, pos, pos);
    }

    public Vector3d projectOutOfSubLevel(Level level, Vector3dc pos, Vector3d dest) {
        SubLevel subLevel = this.getContaining(level, BlockPos.containing(pos.x(), pos.y(), pos.z()));
        if (subLevel == null) return dest.set(pos);
        return subLevel.logicalPose().transformPosition(pos, dest);
    }

    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        Vector3d world = this.projectOutOfSubLevel(level, new Vector3d(pos.x, pos.y, pos.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /** Squared world distance between two points, each taken out of its sub-level first. */
    public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
        return this.projectOutOfSubLevel(level, a).distanceToSqr(this.projectOutOfSubLevel(level, b));
    }

    /** Sub-levels whose world bounds touch the box. */
    public List<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
        List<SubLevel> hits = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return hits;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved() && subLevel.getWorldBounds().intersects(box)) hits.add(subLevel);
        }
        return hits;
    }

    /** The sub-level an entity stands on or in: the one whose world bounds hold the point just under its feet. */
    @Nullable
    public SubLevel getTrackingSubLevel(Entity entity) {
        Vec3 at = entity.position();
        SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
        if (container == null) return null;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved() && subLevel.getWorldBounds().contains(at.x, at.y - 0.05, at.z)) return subLevel;
        }
        return null;
    }

    /** World velocity of a point; bodies are never simulated, so it is zero. */
    public Vector3d getVelocity(Level level, Vector3dc pos, Vector3d dest) {
        return dest.zero();
    }

    /**
     * Runs the action on the block at pos (in the frame of whatever holds it), then, unless it answered, on the same
     * world point in the world and in every other sub-level there. Returns the first non-null answer.
     */
    @Nullable
    public <T> T runIncludingSubLevels(Level level, Vec3 pos, boolean includeOrigin, @Nullable SubLevel origin,
                                       BiFunction<SubLevel, BlockPos, T> action) {
        BlockPos own = BlockPos.containing(pos);
        SubLevel holder = this.getContaining(level, own);
        if (includeOrigin) {
            T result = action.apply(holder, own);
            if (result != null) return result;
        }
        Vector3d world = this.projectOutOfSubLevel(level, new Vector3d(pos.x, pos.y, pos.z));
        if (holder != null) {
            T result = action.apply(null, BlockPos.containing(world.x, world.y, world.z));
            if (result != null) return result;
        }
        BoundingBox3d probe = new BoundingBox3d(world.x, world.y, world.z, world.x, world.y, world.z);
        for (SubLevel other : this.getAllIntersecting(level, probe)) {
            if (other == holder) continue;
            Vector3d local = other.logicalPose().transformPositionInverse(world, new Vector3d());
            BlockPos cell = BlockPos.containing(local.x, local.y, local.z);
            if (this.getContaining(level, cell) != other) continue;
            T result = action.apply(other, cell);
            if (result != null) return result;
        }
        return null;
    }
}
