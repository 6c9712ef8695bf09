// Stand-in for Simulated's RopeAttachment: the block a rope end is tied to.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import net.minecraft.core.BlockPos;

public record RopeAttachment(BlockPos blockAttachment) {
}
