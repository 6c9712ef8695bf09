// Stand-in for Create's GenericItemFilling: fills a glass bottle, bucket or fluid-handler item from a fluid.
package com.simibubi.create.content.fluids.transfer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.tags.FluidTags;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class GenericItemFilling {

    public static boolean canItemBeFilled(Level world, ItemStack stack) {
        if (stack.is(Items.GLASS_BOTTLE) || stack.is(Items.BUCKET)) return true;
        IFluidHandlerItem handler = stack.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return false;
        for (int tank = 0; tank < handler.getTanks(); tank++)
            if (handler.getFluidInTank(tank).getAmount() < handler.getTankCapacity(tank)) return true;
        return false;
    }

    /** How much of the fluid one item takes to be filled, or -1 if it can't take it. */
    public static int getRequiredAmountForItem(Level world, ItemStack stack, FluidStack availableFluid) {
        if (availableFluid.isEmpty()) return -1;
        // A glass bottle takes only water here. Create also fills a bottle with its potion fluid.
        if (stack.is(Items.GLASS_BOTTLE)) return availableFluid.is(FluidTags.WATER) ? 250 : -1;
        if (stack.is(Items.BUCKET)) {
            Item bucket = availableFluid.getFluid().getBucket();
            return bucket == null || bucket == Items.AIR ? -1 : 1000;
        }
        IFluidHandlerItem handler = stack.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return -1;
        int filled = handler.fill(availableFluid.copy(), IFluidHandler.FluidAction.SIMULATE);
        return filled > 0 ? filled : -1;
    }

    /** Fills one item of the stack (which shrinks by one) and returns the filled item. */
    public static ItemStack fillItem(Level world, int requiredAmount, ItemStack stack, FluidStack availableFluid) {
        FluidStack toFill = availableFluid.copyWithAmount(requiredAmount);
        if (stack.is(Items.GLASS_BOTTLE)) {
            stack.shrink(1);
            // This always returns a water bottle, whatever fluid was given. Create makes the
            // potion that matches the fluid.
            return PotionContents.createItemStack(Items.POTION, Potions.WATER);
        }
        if (stack.is(Items.BUCKET)) {
            stack.shrink(1);
            return new ItemStack(toFill.getFluid().getBucket());
        }
        ItemStack split = stack.copyWithCount(1);
        IFluidHandlerItem handler = split.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return ItemStack.EMPTY;
        handler.fill(toFill, IFluidHandler.FluidAction.EXECUTE);
        stack.shrink(1);
        return handler.getContainer().copy();
    }
}
