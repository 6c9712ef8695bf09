// Stand-in for Sable's SubLevel: blocks kept in their own plot of the level, placed in the world by a kept pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public abstract class SubLevel implements SubLevelAccess {
    /** Plots sit far out along +X/+Z: plot n covers PLOT_CHUNKS x PLOT_CHUNKS chunks from this chunk corner. */
    public static final int PLOT_ORIGIN_CHUNK = 1_250_000;
    public static final int PLOT_CHUNKS = 64;

    private final Level level;
    private final UUID id;
    private final int plot;
    private final Pose3d pose = new Pose3d();
    private final Set<BlockPos> blocks = new LinkedHashSet<>();
    private boolean removed;

    protected SubLevel(Level level, UUID id, int plot) {
        this.level = level;
        this.id = id;
        this.plot = plot;
    }

    public Level getLevel() {
        return this.level;
    }

    public UUID getUniqueId() {
        return this.id;
    }

    @Override
    public Pose3d logicalPose() {
        return this.pose;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void markRemoved() {
        this.removed = true;
    }

    /** The block at the centre of this sub-level's plot, at the given height. */
    public BlockPos getPlotCenter(int y) {
        int half = PLOT_CHUNKS * 16 / 2;
        return new BlockPos((PLOT_ORIGIN_CHUNK + this.plot * PLOT_CHUNKS) * 16 + half, y, PLOT_ORIGIN_CHUNK * 16 + half);
    }

    public boolean containsChunk(ChunkPos chunk) {
        int minX = PLOT_ORIGIN_CHUNK + this.plot * PLOT_CHUNKS;
        return chunk.x >= minX && chunk.x < minX + PLOT_CHUNKS
                && chunk.z >= PLOT_ORIGIN_CHUNK && chunk.z < PLOT_ORIGIN_CHUNK + PLOT_CHUNKS;
    }

    /** The plot positions of the blocks this sub-level holds. */
    public Set<BlockPos> getBlocks() {
        return this.blocks;
    }

    /** World-space box around this sub-level's blocks, through its current pose. */
    public BoundingBox3d getWorldBounds() {
        if (this.blocks.isEmpty()) {
            Vector3d at = this.pose.position();
            return new BoundingBox3d(at.x, at.y, at.z, at.x, at.y, at.z);
        }
        BoundingBox3i box = BoundingBox3i.from(this.blocks);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (i & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (i & 4) == 0 ? box.minZ() : box.maxZ() + 1);
            this.pose.transformPosition(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
