// Stand-in for Create's GhostItemMenu: a menu with ghost slots (set to a copy of the carried item, never taking items).
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public abstract class GhostItemMenu<T> extends MenuBase<T> implements IClearableMenu {

    /** Slots below this index are the player's inventory. */
    private static final int PLAYER_SLOTS = 36;

    public ItemStackHandler ghostInventory;

    protected GhostItemMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    protected GhostItemMenu(MenuType<?> type, int id, Inventory inv, T contentHolder) {
        super(type, id, inv, contentHolder);
    }

    protected abstract ItemStackHandler createGhostInventory();

    /**
     * Nothing here reads this; Create's shift-click transfer uses it to refuse an item already in
     * another ghost slot.
     */
    protected abstract boolean allowRepeats();

    @Override
    protected void initAndReadInventory(T contentHolder) {
        ghostInventory = createGhostInventory();
    }

    @Override
    public void clearContents() {
        for (int i = 0; i < ghostInventory.getSlots(); i++) ghostInventory.setStackInSlot(i, ItemStack.EMPTY);
    }

    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        if (slotId < PLAYER_SLOTS) {
            super.clicked(slotId, dragType, clickType, player);
            return;
        }
        if (clickType == ClickType.THROW) return;
        ItemStack held = getCarried();
        int slot = slotId - PLAYER_SLOTS;
        if (clickType == ClickType.CLONE) {
            if (player.isCreative() && held.isEmpty()) {
                ItemStack stackInSlot = ghostInventory.getStackInSlot(slot).copy();
                stackInSlot.setCount(stackInSlot.getMaxStackSize());
                setCarried(stackInSlot);
            }
            return;
        }
        ghostInventory.setStackInSlot(slot, held.isEmpty() ? ItemStack.EMPTY : held.copyWithCount(1));
        getSlot(slotId).setChanged();
    }
}
