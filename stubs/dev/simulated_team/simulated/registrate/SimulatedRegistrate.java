// Stand-in for Simulated's registrate: the shared creative tab's item list and item-to-section map.
package dev.simulated_team.simulated.registrate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class SimulatedRegistrate {
    public static final List<Supplier<? extends Item>> TAB_ITEMS = new CopyOnWriteArrayList<>();
    public static final Map<ResourceLocation, ResourceLocation> ITEM_TO_SECTION = new ConcurrentHashMap<>();

    private SimulatedRegistrate() {
    }
}
