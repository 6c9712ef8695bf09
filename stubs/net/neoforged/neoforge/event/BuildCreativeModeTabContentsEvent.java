// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: edits a creative tab's parent and search entries.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenCustomHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private static final Hash.Strategy<ItemStack> TYPE_AND_COMPONENTS = new Hash.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) {
            return stack == null ? 0 : System.identityHashCode(stack.getItem());
        }

        @Override
        public boolean equals(ItemStack a, ItemStack b) {
            return a == b || a != null && b != null && ItemStack.isSameItemSameComponents(a, b);
        }
    };

    private final ObjectSortedSet<ItemStack> parentEntries = new ObjectLinkedOpenCustomHashSet<>(TYPE_AND_COMPONENTS);
    private final ObjectSortedSet<ItemStack> searchEntries = new ObjectLinkedOpenCustomHashSet<>(TYPE_AND_COMPONENTS);

    /**
     * Holds no tab, flags or permissions, so NeoForge's getTab and getTabKey are absent here.
     */
    public BuildCreativeModeTabContentsEvent(Collection<ItemStack> parentEntries, Collection<ItemStack> searchEntries) {
        this.parentEntries.addAll(parentEntries);
        this.searchEntries.addAll(searchEntries);
    }

    public ObjectSortedSet<ItemStack> getParentEntries() {
        return parentEntries;
    }

    public ObjectSortedSet<ItemStack> getSearchEntries() {
        return searchEntries;
    }

    public void insertAfter(ItemStack existingEntry, ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) insertAfter(parentEntries, existingEntry, newEntry);
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) insertAfter(searchEntries, existingEntry, newEntry);
    }

    public void remove(ItemStack existingEntry, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parentEntries.remove(existingEntry);
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) searchEntries.remove(existingEntry);
    }

    private static void insertAfter(ObjectSortedSet<ItemStack> entries, ItemStack existing, ItemStack added) {
        if (!entries.contains(existing)) throw new IllegalArgumentException("Itemstack " + existing + " does not exist in the tab's list");
        List<ItemStack> ordered = new ArrayList<>(entries);
        ordered.removeIf(e -> TYPE_AND_COMPONENTS.equals(e, added));
        int at = 0;
        while (!TYPE_AND_COMPONENTS.equals(ordered.get(at), existing)) at++;
        ordered.add(at + 1, added);
        entries.clear();
        entries.addAll(ordered);
    }
}
