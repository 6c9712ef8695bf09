// Stand-in for Create's TooltipModifier: per-item tooltip additions, kept in a registry.
package com.simibubi.create.foundation.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface TooltipModifier {

    Registry REGISTRY = new Registry();

    TooltipModifier EMPTY = (stack, tooltip) -> {
    };

    void modify(ItemStack stack, List<Component> tooltip);

    static TooltipModifier mapNull(@Nullable TooltipModifier modifier) {
        return modifier == null ? EMPTY : modifier;
    }

    /**
     * Exact items only here; Create's registry also asks providers like KineticStats::create for
     * others.
     */
    final class Registry {
        private final Map<Item, TooltipModifier> modifiers = new HashMap<>();

        public void register(Item item, TooltipModifier modifier) {
            modifiers.put(item, modifier);
        }

        public @Nullable TooltipModifier get(Item item) {
            return modifiers.get(item);
        }
    }
}
