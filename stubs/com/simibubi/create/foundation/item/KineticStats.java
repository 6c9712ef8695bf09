// Stand-in for Create's KineticStats: the stress impact line of a kinetic block's item tooltip.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.IRotate;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class KineticStats implements TooltipModifier {

    protected final Block block;

    public KineticStats(Block block) {
        this.block = block;
    }

    public static @Nullable KineticStats create(Item item) {
        if (item instanceof BlockItem blockItem && blockItem.getBlock() instanceof IRotate) return new KineticStats(blockItem.getBlock());
        return null;
    }

    @Override
    public void modify(ItemStack stack, List<Component> tooltip) {
        // Only the impact line is added here; Create's tooltip also lists speed requirements and,
        // for generators, stress capacity.
        double impact = BlockStressValues.getImpact(block);
        if (impact > 0) {
            tooltip.add(Component.translatable("create.tooltip.stressImpact").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal(" " + impact + "x ").append(Component.translatable("create.generic.unit.rpm"))
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
