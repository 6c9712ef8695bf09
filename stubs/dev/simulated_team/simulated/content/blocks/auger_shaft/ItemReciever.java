// Stand-in for Simulated's ItemReciever: something harvesters hand their items to.
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public interface ItemReciever {
    /** Takes what it can of the item; returns the rest. */
    ItemStack onRecieveItem(ItemStack item, BlockPos fromPos);

    boolean removed();

    boolean isActive();
}
