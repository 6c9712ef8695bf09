// Stand-in for Simulated's SimMovementContext: a block position with where it is in the world and how it is turned.
package dev.simulated_team.simulated.util;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public record SimMovementContext(Level level, BlockPos localBlockPos, Vec3 localPosition, Vec3 globalPosition, Quaterniondc orientation,
                                 @Nullable SubLevel subLevel) {

    /** The context of a (plot) position: projected through the sub-level holding it, if any. */
    public static SimMovementContext getMovementContext(Level level, Vec3 localPosition) {
        BlockPos pos = BlockPos.containing(localPosition);
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        Vec3 global = Sable.HELPER.projectOutOfSubLevel(level, localPosition);
        Quaterniondc orientation = subLevel != null ? new Quaterniond(subLevel.logicalPose().orientation()) : new Quaterniond();
        return new SimMovementContext(level, pos, localPosition, global, orientation, subLevel);
    }
}
