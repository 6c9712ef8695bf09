// Stand-in for Create's FanProcessing: counts down an item's exposure to a fan medium, then replaces it by the results.
package com.simibubi.create.content.kinetics.fan.processing;

import com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour.TransportedResult;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FanProcessing {

    /** Ticks of exposure an item needs before it is processed. */
    public static final int PROCESSING_TIME = 150;

    public static boolean canProcess(ItemEntity entity, FanProcessingType type) {
        return type.canProcess(entity.getItem(), entity.level());
    }

    /** One tick of exposure for a loose item; true when it was processed (and replaced) this tick. */
    public static boolean applyProcessing(ItemEntity entity, FanProcessingType type) {
        CompoundTag data = entity.getPersistentData().getCompound("CreateData");
        CompoundTag processing = data.getCompound("Processing");
        String typeKey = type.getClass().getName();
        if (!processing.getString("Type").equals(typeKey)) {
            processing.putString("Type", typeKey);
            // This stub uses a fixed wait; Create reads the base time from server config and
            // lengthens it by one step for every 16 items in the stack.
            processing.putInt("Time", PROCESSING_TIME);
        }
        int time = processing.getInt("Time") - 1;
        processing.putInt("Time", time);
        data.put("Processing", processing);
        entity.getPersistentData().put("CreateData", data);
        if (time > 0) return false;

        List<ItemStack> stacks = type.process(entity.getItem(), entity.level());
        if (stacks == null) return false;
        if (stacks.isEmpty()) {
            entity.discard();
            return true;
        }
        entity.setItem(stacks.remove(0));
        for (ItemStack additional : stacks) {
            ItemEntity extra = new ItemEntity(entity.level(), entity.getX(), entity.getY(), entity.getZ(), additional);
            extra.setDeltaMovement(entity.getDeltaMovement());
            entity.level().addFreshEntity(extra);
        }
        data.remove("Processing");
        return true;
    }

    /** One tick of exposure for a held item; converts it once its exposure is complete. */
    public static TransportedResult applyProcessing(TransportedItemStack transported, Level world, FanProcessingType type) {
        if (transported.processedBy != type) {
            transported.processedBy = type;
            // This stub uses the same fixed wait regardless of stack size, unlike Create, where it
            // grows with the count.
            transported.processingTime = PROCESSING_TIME;
            if (!type.canProcess(transported.stack, world)) transported.processingTime = -1;
            return TransportedResult.doNothing();
        }
        if (transported.processingTime == -1 || transported.processingTime-- > 0) return TransportedResult.doNothing();

        List<ItemStack> stacks = type.process(transported.stack, world);
        if (stacks == null) return TransportedResult.doNothing();
        List<TransportedItemStack> transportedStacks = new ArrayList<>();
        for (ItemStack stack : stacks) {
            TransportedItemStack copy = transported.copy();
            copy.stack = stack;
            copy.clearFanProcessingData();
            transportedStacks.add(copy);
        }
        return TransportedResult.convertTo(transportedStacks);
    }
}
