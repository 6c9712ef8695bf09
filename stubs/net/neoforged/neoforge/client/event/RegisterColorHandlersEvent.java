// Stand-in for NeoForge's RegisterColorHandlersEvent: item tint handlers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Only item tints exist in this stub, and they go to a map rather than vanilla's item colour
 * registry.
 */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new IdentityHashMap<>();

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) colors.put(item.asItem(), itemColor);
        }

        public Map<net.minecraft.world.item.Item, ItemColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
