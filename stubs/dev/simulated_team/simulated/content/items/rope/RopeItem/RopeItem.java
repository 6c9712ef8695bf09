// Stand-in for Simulated's RopeItem: ties ropes between holders; only its attachment check is used here.
package dev.simulated_team.simulated.content.items.rope.RopeItem;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class RopeItem extends Item {
    public RopeItem(Properties properties) {
        super(properties);
    }

    /** A free rope holder can take a rope. */
    public static boolean isValidRopeAttachment(Level level, BlockPos pos) {
        RopeStrandHolderBehavior holder = RopeStrandHolderBehavior.at(level, pos);
        return holder != null && !holder.isAttached();
    }
}
