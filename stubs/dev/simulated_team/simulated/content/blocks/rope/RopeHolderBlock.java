// Stand-in for Simulated's RopeHolderBlock: a block that holds rope ends and can have its rope sheared.
package dev.simulated_team.simulated.content.blocks.rope;

import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface RopeHolderBlock<T> {

    /** Cuts the rope held at pos (through its owner, so the owner's destroy path runs). */
    static <T> ItemInteractionResult shearRope(RopeHolderBlock<T> block, Level level, BlockPos pos, ServerPlayer player) {
        RopeStrandHolderBehavior holder = RopeStrandHolderBehavior.at(level, pos);
        if (holder == null || !holder.isAttached()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        ServerRopeStrand strand = holder.getAttachedStrand();
        RopeStrandHolderBehavior owner = holder.getOwner();
        (owner != null ? owner : holder).destroyRope(player, Vec3.atCenterOf(pos), strand == null || strand.dropsItem());
        level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.0f, 1.0f);
        return ItemInteractionResult.SUCCESS;
    }
}
