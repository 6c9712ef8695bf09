// Stand-in for Simulated's AugerInventory: the item slots riding in an auger shaft.
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class AugerInventory {
    private final NonNullList<ItemStack> items;
    private final Runnable onChanged;

    public AugerInventory(int size, Runnable onChanged) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
        this.onChanged = onChanged;
    }

    public ItemStack getItem(int slot) {
        return this.items.get(slot);
    }

    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    /** Puts what fits of stack into the slot; returns the rest. */
    public ItemStack insertSlot(ItemStack stack, int slot, boolean simulate) {
        if (stack.isEmpty()) return stack;
        ItemStack held = this.items.get(slot);
        if (!held.isEmpty() && !ItemStack.isSameItemSameComponents(held, stack)) return stack;
        int limit = held.isEmpty() ? stack.getMaxStackSize() : held.getMaxStackSize();
        int moved = Math.min(stack.getCount(), limit - held.getCount());
        if (moved <= 0) return stack;
        if (!simulate) {
            this.items.set(slot, stack.copyWithCount(held.getCount() + moved));
            this.onChanged.run();
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    /** Takes up to amount from the slot; returns what was taken. */
    public ItemStack extractSlot(int slot, int amount, boolean simulate) {
        ItemStack held = this.items.get(slot);
        int moved = Math.min(amount, held.getCount());
        if (moved <= 0) return ItemStack.EMPTY;
        ItemStack taken = held.copyWithCount(moved);
        if (!simulate) {
            this.items.set(slot, held.copyWithCount(held.getCount() - moved));
            this.onChanged.run();
        }
        return taken;
    }
}
