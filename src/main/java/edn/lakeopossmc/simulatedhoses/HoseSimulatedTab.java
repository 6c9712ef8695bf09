/*
 * Puts this mod's items into a section of the Simulated creative tab by appending each one to
 * SimulatedRegistrate's shared tab list and mapping its registry id to one section id. register()
 * reads every item holder with get(), so it must run after item registration has finished. Items
 * are added in the order of the calls, ending with the dye buckets.
 */
package edn.lakeopossmc.simulatedhoses;

import dev.simulated_team.simulated.registrate.SimulatedRegistrate;

import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

public final class HoseSimulatedTab {
    private static final ResourceLocation SECTION_ID =
        SimulatedHosesMod.asResource("simulatedhoses_section");

    /**
     * Names with no matching DyeColor are dropped when the buckets are added, so this list can
     * name colors that don't resolve.
     */
    private static final List<String> DYE_ORDER = List.of(
        "maroon", "red", "coral", "ginger", "orange", "amber", "yellow", "olive", "lime", "verdant",
        "green", "forest", "mint", "teal", "cyan", "aqua", "light_blue", "slate", "blue", "navy",
        "indigo", "purple", "magenta", "pink", "rose", "beige", "tan", "brown", "white",
        "light_gray", "gray", "black"
    );

    public static void register() {
        addItem(HoseItems.HOSE_WINCH.get());
        addItem(HoseItems.HOSE_CONNECTOR.get());
        addItem(HoseItems.MAGNETIC_HOSE_CONNECTOR.get());
        addItem(HoseItems.FLUID_QUICK_CONNECT.get());
        addItem(HoseItems.PRESSURE_NOZZLE.get());
        addItem(HoseItems.SUPER_SOAKER.get());
        addItem(HoseItems.COPPER_FLUID_BACKTANK.get());
        addItem(HoseItems.NETHERITE_FLUID_BACKTANK.get());
        addItem(HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get());
        addItem(HoseItems.HOSE_COUPLER.get());
        addItem(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get());
        addItem(HoseItems.MAGNETIC_AUGER_CONNECTOR.get());
        addItem(HoseItems.FLEXIBLE_AUGER_PORT.get());
        addItem(HoseItems.FLEXIBLE_AUGER_REAR_PORT.get());
        addItem(HoseItems.ANDESITE_FUNNEL_ATTACHMENT.get());
        addItem(HoseItems.BRASS_FUNNEL_ATTACHMENT.get());
        addItem(HoseItems.FLEXIBLE_AUGER.get());
        addItem(HoseItems.PLANT_FOOD_BUCKET.get());

        addDyeBuckets();
    }

    private static void addDyeBuckets() {
        // Dyes in display order first, then any remaining dyes
        Set<DyeFluids.Dye> added = new LinkedHashSet<>();
        // An unknown name returns the null fallback from byName, and DyeFluids.of may also yield
        // null; either way the name is skipped. For example, "red" gives DyeColor.RED, and if
        // DyeFluids has a Dye for it, that Dye takes red's place in the order.
        for (String name : DYE_ORDER) {
            DyeColor color = DyeColor.byName(name, null);
            var dye = color == null ? null : DyeFluids.of(color);
            if (dye != null) {
                added.add(dye);
            }
        }
        // The set keeps first-insertion order and ignores duplicates, so this appends only the
        // dyes the list didn't name, in the order DyeFluids.all() returns them.
        added.addAll(DyeFluids.all());
        for (var dye : added) {
            addItem(dye.bucket().get());
        }
    }

    private static void addItem(Item item) {
        // The key comes from the item registry, so the item must already be registered; the tab
        // gets a supplier returning this same item instance.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        SimulatedRegistrate.TAB_ITEMS.add(() -> item);
        SimulatedRegistrate.ITEM_TO_SECTION.put(itemId, SECTION_ID);
    }

    private HoseSimulatedTab() {
    }
}
