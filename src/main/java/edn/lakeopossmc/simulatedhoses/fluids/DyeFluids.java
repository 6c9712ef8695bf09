/*
 * Registers a dye fluid for every DyeColor, with its fluid type, source and flowing fluids, liquid
 * block and bucket, and lets other code look them up by colour or map a fluid back to its colour.
 * The static initializer builds everything into the DYES table, and register attaches it to the
 * mod event bus, adding a fluid-handler capability for each bucket. When Create Dragons Plus is
 * loaded, ENABLED is false, the table stays empty and nothing is registered, so lookups return
 * null or an empty collection.
 */
package edn.lakeopossmc.simulatedhoses.fluids;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * One fluid per vanilla {@link DyeColor}. Skipped when Create Dragons Plus is loaded.
 */
public final class DyeFluids {

    public static final String DRAGONS_PLUS = "create_dragons_plus";
    /**
     * Read once when the class loads, so the mod list must already be available by then.
     */
    public static final boolean ENABLED = !ModList.get().isLoaded(DRAGONS_PLUS);

    private static final DeferredRegister<FluidType> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "simulatedhoses");
    private static final DeferredRegister<Fluid> FLUIDS =
        DeferredRegister.create(Registries.FLUID, "simulatedhoses");
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("simulatedhoses");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("simulatedhoses");

    /**
     * Ticks between fluid updates.
     */
    private static final int TICK_RATE = 20;
    /**
     * Used both as the slope search distance and as the level drop per block. On flat ground the
     * flow goes from a source amount of 8 to 6, 4, 2 and then stops, so it spreads three blocks
     * from the source.
     */
    private static final int SPREAD = 2;

    private static final Map<DyeColor, Dye> DYES = new EnumMap<>(DyeColor.class);

    static {
        if (ENABLED) {
            for (DyeColor color : DyeColor.values()) {
                DYES.put(color, create(color));
            }
        }
    }

    public static Collection<Dye> all() {
        return Collections.unmodifiableCollection(DYES.values());
    }

    /** Null when the dye fluids are skipped. */
    @Nullable
    public static Dye of(DyeColor color) {
        return DYES.get(color);
    }

    @Nullable
    public static DyeColor colorOf(Fluid fluid) {
        // A linear scan that compares by identity against both the source and the flowing fluid;
        // any other fluid yields null, and so does every fluid when the class is disabled.
        for (Dye dye : DYES.values()) {
            if (fluid == dye.source.get() || fluid == dye.flowing.get()) {
                return dye.color;
            }
        }
        return null;
    }

    public static Component colorName(DyeColor color) {
        // For LIGHT_BLUE this is color.minecraft.light_blue.
        return Component.translatable("color.minecraft." + color.getName());
    }

    private static Dye create(DyeColor color) {
        // For RED, the fluid and block are named red_dye, the flowing fluid flowing_red_dye and
        // the bucket red_dye_bucket.
        var name = color.getName() + "_dye";
        var sourceId = SimulatedHosesMod.asResource(name);
        var flowingId = SimulatedHosesMod.asResource("flowing_" + name);
        var bucketId = SimulatedHosesMod.asResource(name + "_bucket");

        DeferredHolder<FluidType, FluidType> type = TYPES.register(name, () -> new DyeFluidType(color));
        // holders made up front so the fluid properties can refer to objects registered below
        var source = DeferredHolder.<Fluid, BaseFlowingFluid.Source>create(Registries.FLUID, sourceId);
        var flowing = DeferredHolder.<Fluid, BaseFlowingFluid.Flowing>create(Registries.FLUID, flowingId);
        // These ids must match the names registered below, because the holders resolve to registry
        // entries by id; a mismatch leaves the properties pointing at an unbound entry.
        var block = DeferredBlock.<LiquidBlock>createBlock(sourceId);
        var bucket = DeferredItem.<BucketItem>createItem(bucketId);

        // A supplier, so each fluid builds its own Properties when its registry entry is created
        // rather than when create runs.
        Supplier<BaseFlowingFluid.Properties> props = () -> new BaseFlowingFluid.Properties(type, source, flowing)
            .block(block)
            .bucket(bucket)
            .tickRate(TICK_RATE)
            .slopeFindDistance(SPREAD)
            .levelDecreasePerBlock(SPREAD)
            .explosionResistance(100F);

        var sourceHolder = FLUIDS.register(name, () -> new BaseFlowingFluid.Source(props.get()));
        var flowingHolder = FLUIDS.register("flowing_" + name, () -> new BaseFlowingFluid.Flowing(props.get()));

        // The block is bound to the source fluid and has no collision and no loot table; pistons
        // destroy it.
        var blockHolder = BLOCKS.register(name, () -> new LiquidBlock(
            sourceHolder.get(),
            BlockBehaviour.Properties.of()
                .mapColor(color.getMapColor())
                .replaceable()
                .noCollission()
                .strength(100F)
                .pushReaction(PushReaction.DESTROY)
                .noLootTable()
                .liquid()
                .sound(SoundType.EMPTY)));

        // The bucket stacks to one and leaves an empty bucket behind when used as a crafting
        // ingredient.
        DeferredItem<BucketItem> bucketHolder = ITEMS.register(name + "_bucket", () -> new DyeBucketItem(
            sourceHolder.get(), color, new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

        // Returns the register holders; the up-front holders with the same ids are used only by
        // the fluid properties.
        return new Dye(color, type, sourceHolder, flowingHolder, blockHolder, bucketHolder);
    }

    public static void register(IEventBus modEventBus) {
        // When disabled, the deferred registers are never attached, so their holders stay unbound
        // and no capability listener is added.
        if (!ENABLED) {
            return;
        }
        TYPES.register(modEventBus);
        FLUIDS.register(modEventBus);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        modEventBus.addListener(DyeFluids::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        for (Dye dye : DYES.values()) {
            // FluidBucketWrapper lets fluid-handling code drain or fill the bucket item through
            // the standard item fluid capability.
            event.registerItem(Capabilities.FluidHandler.ITEM,
                (stack, $) -> new FluidBucketWrapper(stack), dye.bucket.get());
        }
    }

    private DyeFluids() {
    }

    /** One colour's registered objects. */
    public record Dye(
        DyeColor color,
        DeferredHolder<FluidType, FluidType> type,
        DeferredHolder<Fluid, BaseFlowingFluid.Source> source,
        DeferredHolder<Fluid, BaseFlowingFluid.Flowing> flowing,
        DeferredBlock<LiquidBlock> block,
        DeferredItem<BucketItem> bucket
    ) {
    }

    private static final class DyeFluidType extends FluidType {

        private final DyeColor color;

        private DyeFluidType(DyeColor color) {
            // Every colour uses one description id; getDescription adds the colour name as its
            // argument.
            super(FluidType.Properties.create()
                .descriptionId("fluid_type.simulatedhoses.dye")
                .canSwim(true)
                .canDrown(true)
                .canExtinguish(true)
                .supportsBoating(false)
                .pathType(PathType.WATER)
                .adjacentPathType(null)
                .motionScale(0.007)
                .density(1500)
                .viscosity(4000)
                .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY));
            this.color = color;
        }

        @Override
        public Component getDescription() {
            return Component.translatable("fluid_type.simulatedhoses.dye", colorName(color));
        }

        @Override
        public Component getDescription(FluidStack stack) {
            // Gives the same name for any stack, whatever its amount.
            return getDescription();
        }
    }

    private static final class DyeBucketItem extends BucketItem {

        private final DyeColor color;

        private DyeBucketItem(Fluid fluid, DyeColor color, Item.Properties props) {
            super(fluid, props);
            this.color = color;
        }

        @Override
        public Component getName(ItemStack stack) {
            // The colour comes from the field, not the stack, e.g. item.simulatedhoses.dye_bucket
            // with color.minecraft.red as its argument.
            return Component.translatable("item.simulatedhoses.dye_bucket", colorName(color));
        }
    }
}
