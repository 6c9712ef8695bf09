// Stand-in for Create's FilteringBehaviour: a filter item slot with an amount ("up to" or exact) that items are tested against.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class FilteringBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>("filtering");

    public int count;
    public boolean upTo = true;
    private ItemStack filter = ItemStack.EMPTY;
    private boolean showCount;

    /**
     * The slot is ignored here; Create's behaviour keeps it to place the filter's value box.
     */
    public FilteringBehaviour(SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.count = 0;
    }

    public FilteringBehaviour showCount() {
        showCount = true;
        return this;
    }

    public int getMaxStackSize(ItemStack filter) {
        return filter.isEmpty() ? 64 : filter.getMaxStackSize();
    }

    /** Whether the amount is unset (0): then any amount is accepted. */
    public boolean anyAmount() {
        return count == 0;
    }

    public int getAmount() {
        return anyAmount() ? 64 : count;
    }

    /** An empty filter lets everything through; otherwise the item must match the filter's item and components. */
    public boolean test(ItemStack stack) {
        // Only an exact item match here; Create's also applies list and attribute filter items.
        return filter.isEmpty() || ItemStack.isSameItemSameComponents(filter, stack);
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.put("Filter", filter.saveOptional(registries));
        nbt.putInt("FilterAmount", count);
        nbt.putBoolean("UpTo", upTo);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        filter = ItemStack.parseOptional(registries, nbt.getCompound("Filter"));
        count = nbt.getInt("FilterAmount");
        upTo = !nbt.contains("UpTo") || nbt.getBoolean("UpTo");
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
