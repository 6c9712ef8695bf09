// Stand-in for Create's TransportedItemStack: an item held/carried by a depot or belt, with its fan processing progress.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class TransportedItemStack {

    public ItemStack stack;
    public float beltPosition;
    public float sideOffset;
    public @Nullable FanProcessingType processedBy;
    public int processingTime;

    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }

    public TransportedItemStack copy() {
        TransportedItemStack copy = new TransportedItemStack(stack.copy());
        copy.beltPosition = beltPosition;
        copy.sideOffset = sideOffset;
        copy.processedBy = processedBy;
        copy.processingTime = processingTime;
        return copy;
    }

    public void clearFanProcessingData() {
        processedBy = null;
        processingTime = 0;
    }
}
