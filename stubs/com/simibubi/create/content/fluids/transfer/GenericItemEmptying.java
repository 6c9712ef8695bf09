// Stand-in for Create's GenericItemEmptying: pours the fluid out of a bucket, water bottle or fluid-handler item.
package com.simibubi.create.content.fluids.transfer;

import net.createmod.catnip.data.Pair;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class GenericItemEmptying {

    public static boolean canItemBeEmptied(Level world, ItemStack stack) {
        return !emptyItem(world, stack, true).getFirst().isEmpty();
    }

    /** The fluid that comes out of one of the stack's items and the container left; unless simulating, one item is used up. */
    public static Pair<FluidStack, ItemStack> emptyItem(Level world, ItemStack stack, boolean simulate) {
        FluidStack resultingFluid = FluidStack.EMPTY;
        ItemStack resultingItem = ItemStack.EMPTY;
        if (stack.isEmpty()) return Pair.of(resultingFluid, resultingItem);

        ItemStack split = stack.copyWithCount(1);
        // Only water bottles are emptied here. Create turns any potion bottle into its potion
        // fluid. Other potions fall through to the capability check here and give nothing unless
        // they carry a fluid handler.
        if (stack.is(Items.POTION) && stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WATER)) {
            resultingFluid = new FluidStack(Fluids.WATER, 250);
            resultingItem = new ItemStack(Items.GLASS_BOTTLE);
        } else if (split.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY) {
            resultingFluid = new FluidStack(bucket.content, 1000);
            resultingItem = new ItemStack(Items.BUCKET);
        } else {
            IFluidHandlerItem handler = split.getCapability(Capabilities.FluidHandler.ITEM);
            if (handler == null) return Pair.of(resultingFluid, resultingItem);
            resultingFluid = handler.drain(1000, IFluidHandler.FluidAction.EXECUTE);
            resultingItem = handler.getContainer().copy();
        }
        if (resultingFluid.isEmpty()) return Pair.of(FluidStack.EMPTY, ItemStack.EMPTY);
        if (!simulate) stack.shrink(1);
        return Pair.of(resultingFluid, resultingItem);
    }
}
