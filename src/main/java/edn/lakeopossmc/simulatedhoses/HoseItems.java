/*
 * Declares every item of the simulatedhoses namespace in one DeferredRegister.Items: tools built
 * from their own classes, plain block items for blocks held in HoseBlocks, a placeable and a
 * wearable form for each fluid backtank, and a bucket for the plant food fluid. No supplier runs
 * until register(modEventBus) has hooked the register onto the mod bus and the registry event
 * fires, so the static fields are holders whose get() can't be used before then. Block and fluid
 * holders from other classes are read inside the suppliers for the same reason.
 */
package edn.lakeopossmc.simulatedhoses;

import com.simibubi.create.content.equipment.armor.BacktankItem;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodBucketItem;
import edn.lakeopossmc.simulatedhoses.items.FlexibleAugerItem;
import edn.lakeopossmc.simulatedhoses.items.HoseCouplerItem;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("simulatedhoses");

    public static final DeferredItem<HoseCouplerItem> HOSE_COUPLER = ITEMS.register("hose_coupler",
            () -> new HoseCouplerItem(new Item.Properties()));
    public static final DeferredItem<FlexibleAugerItem> FLEXIBLE_AUGER = ITEMS.register("flexible_auger",
            () -> new FlexibleAugerItem(new Item.Properties()));

    /**
     * Each of these wraps a HoseBlocks block in a BlockItem with default properties; the block
     * holder is resolved only when the item is built.
     */
    public static final DeferredItem<BlockItem> HOSE_CONNECTOR = ITEMS.registerSimpleBlockItem("hose_connector",
            HoseBlocks.HOSE_CONNECTOR);
    public static final DeferredItem<BlockItem> MAGNETIC_HOSE_CONNECTOR = ITEMS.registerSimpleBlockItem("magnetic_hose_connector",
            HoseBlocks.MAGNETIC_HOSE_CONNECTOR);
    public static final DeferredItem<BlockItem> HOSE_WINCH = ITEMS.registerSimpleBlockItem("hose_winch",
            HoseBlocks.HOSE_WINCH);
    public static final DeferredItem<BlockItem> FLUID_QUICK_CONNECT = ITEMS.registerSimpleBlockItem("fluid_quick_connect",
            HoseBlocks.FLUID_QUICK_CONNECT);
    public static final DeferredItem<BlockItem> FLEXIBLE_AUGER_CONNECTOR = ITEMS.registerSimpleBlockItem("flexible_auger_connector",
            HoseBlocks.FLEXIBLE_AUGER_CONNECTOR);
    public static final DeferredItem<BlockItem> MAGNETIC_AUGER_CONNECTOR = ITEMS.registerSimpleBlockItem("magnetic_auger_connector",
            HoseBlocks.MAGNETIC_AUGER_CONNECTOR);
    public static final DeferredItem<BlockItem> ANDESITE_FUNNEL_ATTACHMENT = ITEMS.registerSimpleBlockItem("andesite_funnel_attachment",
            HoseBlocks.ANDESITE_FUNNEL_ATTACHMENT);
    public static final DeferredItem<BlockItem> BRASS_FUNNEL_ATTACHMENT = ITEMS.registerSimpleBlockItem("brass_funnel_attachment",
            HoseBlocks.BRASS_FUNNEL_ATTACHMENT);
    public static final DeferredItem<BlockItem> FLEXIBLE_AUGER_PORT = ITEMS.registerSimpleBlockItem("flexible_auger_port",
            HoseBlocks.FLEXIBLE_AUGER_PORT);
    public static final DeferredItem<BlockItem> FLEXIBLE_AUGER_REAR_PORT = ITEMS.registerSimpleBlockItem("flexible_auger_rear_port",
            HoseBlocks.FLEXIBLE_AUGER_REAR_PORT);
    public static final DeferredItem<BlockItem> PRESSURE_NOZZLE = ITEMS.registerSimpleBlockItem("pressure_nozzle",
            HoseBlocks.PRESSURE_NOZZLE);

    /**
     * Durability 100 gives the soaker a damage bar and, as with any damageable item, caps its
     * stack at one.
     */
    public static final DeferredItem<SuperSoakerItem> SUPER_SOAKER = ITEMS.register("super_soaker",
            () -> new SuperSoakerItem(new Item.Properties().durability(100)));

    /**
     * The placeable form is the block item that puts the backtank block in the world, and it gets
     * the wearable item only as a supplier. That field is declared further down, so it is named
     * through the class, and the method reference reads it only when this supplier runs, after
     * class initialization has set it.
     */
    public static final DeferredItem<BacktankItem.BacktankBlockItem> COPPER_FLUID_BACKTANK_PLACEABLE = ITEMS.register(
            "copper_fluid_backtank_placeable",
            () -> new BacktankItem.BacktankBlockItem(HoseBlocks.COPPER_FLUID_BACKTANK.get(), HoseItems.COPPER_FLUID_BACKTANK::get, new Item.Properties()));

    /**
     * The wearable copper backtank takes the placeable holder rather than its item, so each of the
     * pair can refer to the other without needing it to exist first.
     */
    public static final DeferredItem<FluidBacktankItem> COPPER_FLUID_BACKTANK =
            ITEMS.register("copper_fluid_backtank",
            () -> FluidBacktankItem.copper(new Item.Properties(), COPPER_FLUID_BACKTANK_PLACEABLE));

    public static final DeferredItem<BacktankItem.BacktankBlockItem> NETHERITE_FLUID_BACKTANK_PLACEABLE = ITEMS.register(
            "netherite_fluid_backtank_placeable",
            () -> new BacktankItem.BacktankBlockItem(HoseBlocks.NETHERITE_FLUID_BACKTANK.get(), HoseItems.NETHERITE_FLUID_BACKTANK::get, new Item.Properties()));

    /**
     * Apart from their holders, the two netherite backtanks differ only in this last argument: 1
     * here and 2 for the dual variant below.
     */
    public static final DeferredItem<FluidBacktankItem> NETHERITE_FLUID_BACKTANK =
            ITEMS.register("netherite_fluid_backtank",
            () -> FluidBacktankItem.netherite(new Item.Properties(), NETHERITE_FLUID_BACKTANK_PLACEABLE, 1));

    public static final DeferredItem<BacktankItem.BacktankBlockItem> NETHERITE_DUAL_FLUID_BACKTANK_PLACEABLE = ITEMS.register(
            "netherite_dual_fluid_backtank_placeable",
            () -> new BacktankItem.BacktankBlockItem(HoseBlocks.NETHERITE_DUAL_FLUID_BACKTANK.get(), HoseItems.NETHERITE_DUAL_FLUID_BACKTANK::get, new Item.Properties()));

    public static final DeferredItem<FluidBacktankItem> NETHERITE_DUAL_FLUID_BACKTANK =
            ITEMS.register("netherite_dual_fluid_backtank",
            () -> FluidBacktankItem.netherite(new Item.Properties(), NETHERITE_DUAL_FLUID_BACKTANK_PLACEABLE, 2));

    /**
     * The fluid is fetched from HoseFluids when the bucket is built; craftRemainder leaves an
     * empty bucket in the grid after crafting, and stacksTo(1) keeps it unstackable.
     */
    public static final DeferredItem<PlantFoodBucketItem> PLANT_FOOD_BUCKET = ITEMS.register("plant_food_bucket",
            () -> new PlantFoodBucketItem(HoseFluids.PLANT_FOOD.get(),
                    new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    private HoseItems() {
    }

    /**
     * Must be called once with the mod event bus before the registry events fire; until then none
     * of the suppliers above runs.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
