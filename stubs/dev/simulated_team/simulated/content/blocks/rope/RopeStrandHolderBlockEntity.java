// Stand-in for Simulated's RopeStrandHolderBlockEntity: a block entity that holds rope ends.
package dev.simulated_team.simulated.content.blocks.rope;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RopeStrandHolderBlockEntity extends BlockEntitySubLevelActor {
    RopeStrandHolderBehavior getBehavior();

    /** Where the rope is tied, in the holder's own (plot) coordinates. */
    Vec3 getAttachmentPoint(BlockPos pos, BlockState state);

    /** The sub-level at the rope's other end, which this holder is tied to. */
    @Override
    @Nullable
    default Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        RopeStrandHolderBehavior behavior = this.getBehavior();
        Level level = behavior.getWorld();
        ServerRopeStrand strand = behavior.getAttachedStrand();
        if (level == null || strand == null) return null;
        RopeAttachment other = strand.getAttachment(behavior.ownsRope() ? RopeAttachmentPoint.END : RopeAttachmentPoint.START);
        SubLevel subLevel = other == null ? null : Sable.HELPER.getContaining(level, other.blockAttachment());
        return subLevel == null ? null : List.of(subLevel);
    }
}
