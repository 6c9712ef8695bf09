// Stand-in for Minecraft's BlockGetter: read access to blocks, block entities and fluids, plus ray clipping.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Walks the cells along the ray and returns the first block or fluid shape it enters. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        cell.set(from.x, from.y, from.z);
        int stepX = (int) Math.signum(d.x), stepY = (int) Math.signum(d.y), stepZ = (int) Math.signum(d.z);
        double tDx = stepX == 0 ? Double.MAX_VALUE : stepX / d.x;
        double tDy = stepY == 0 ? Double.MAX_VALUE : stepY / d.y;
        double tDz = stepZ == 0 ? Double.MAX_VALUE : stepZ / d.z;
        double tX = tDx * (stepX > 0 ? 1.0 - (from.x - Math.floor(from.x)) : (from.x - Math.floor(from.x)));
        double tY = tDy * (stepY > 0 ? 1.0 - (from.y - Math.floor(from.y)) : (from.y - Math.floor(from.y)));
        double tZ = tDz * (stepZ > 0 ? 1.0 - (from.z - Math.floor(from.z)) : (from.z - Math.floor(from.z)));
        while (true) {
            BlockPos pos = cell.immutable();
            BlockState state = getBlockState(pos);
            // Minecraft also clips the block's interaction shape and, if that is hit nearer, keeps
            // this hit but takes its face; this stub uses the context's shape alone.
            BlockHitResult hit = clipShape(from, to, pos, context.getBlockShape(state, this, pos));
            BlockHitResult fluidHit = clipShape(from, to, pos, context.getFluidShape(getFluidState(pos), this, pos));
            if (fluidHit != null && (hit == null || from.distanceToSqr(fluidHit.getLocation()) < from.distanceToSqr(hit.getLocation())))
                hit = fluidHit;
            if (hit != null) return hit;
            if (tX > 1.0 && tY > 1.0 && tZ > 1.0) break;
            if (tX < tY && tX < tZ) {
                cell.move(stepX, 0, 0);
                tX += tDx;
            } else if (tY < tZ) {
                cell.move(0, stepY, 0);
                tY += tDy;
            } else {
                cell.move(0, 0, stepZ);
                tZ += tDz;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
    }

    @Nullable
    private static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            Optional<Vec3> at = box.clip(from, to);
            if (at.isEmpty()) continue;
            double dist = from.distanceToSqr(at.get());
            if (dist >= bestDist) continue;
            bestDist = dist;
            // Minecraft first tests whether the point just past from lies in the shape and then
            // returns an inside hit there, facing back along the ray; this stub only sets the flag
            // from box.contains(from).
            boolean inside = box.contains(from);
            best = new BlockHitResult(at.get(), face(box, at.get(), from), pos, inside);
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 at, Vec3 from) {
        double eps = 1.0E-7;
        if (Math.abs(at.x - box.minX) < eps && from.x <= box.minX) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < eps && from.x >= box.maxX) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < eps && from.y <= box.minY) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < eps && from.y >= box.maxY) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < eps && from.z <= box.minZ) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < eps && from.z >= box.maxZ) return Direction.SOUTH;
        Vec3 d = at.subtract(from);
        return Direction.getNearest(-d.x, -d.y, -d.z);
    }
}
