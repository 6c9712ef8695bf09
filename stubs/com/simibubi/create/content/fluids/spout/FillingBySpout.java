// Stand-in for Create's FillingBySpout: how a spout fills an item (the generic item filling here).
package com.simibubi.create.content.fluids.spout;

import com.simibubi.create.content.fluids.transfer.GenericItemFilling;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Only generic item filling is tried here. Create's spout checks its filling recipes first.
 */
public class FillingBySpout {

    public static boolean canItemBeFilled(Level world, ItemStack stack) {
        return GenericItemFilling.canItemBeFilled(world, stack);
    }

    public static int getRequiredAmountForItem(Level world, ItemStack stack, FluidStack availableFluid) {
        return GenericItemFilling.getRequiredAmountForItem(world, stack, availableFluid);
    }

    public static ItemStack fillItem(Level world, int requiredAmount, ItemStack stack, FluidStack availableFluid) {
        return GenericItemFilling.fillItem(world, requiredAmount, stack, availableFluid);
    }
}
