/*
 * Declares the item data component types that the hose, soaker and backtank items store, all in
 * one deferred register under the mod's namespace. Each type pairs a save codec with a network
 * stream codec, so a value is written to disk and sent to clients with matching encodings. A
 * holder below is only bound after register has handed the register to the mod event bus and the
 * registry event has run, so calling get on it earlier fails.
 */
package edn.lakeopossmc.simulatedhoses;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.DyeColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item data the mod keeps on its stacks. Every component is persistent and synced, since the
 * client reads the first hose end, the feed and the colours too. Fluid and feed components are
 * sparse: an empty tank or the default feed leaves no component.
 */
public final class HoseDataComponents {
    /**
     * Collects all seven component types below; none of them exists in the registry until register
     * passes this to the mod event bus.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, SimulatedHosesMod.MOD_ID);

    /** The first end a hose coupler or auger item was clicked on. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> HOSE_FIRST_CONNECTION =
            COMPONENTS.registerComponentType("hose_first_connection",
                    b -> b.persistent(BlockPos.CODEC).networkSynchronized(BlockPos.STREAM_CODEC));

    /**
     * The soaker's tank contents, using SimpleFluidContent's own codec and stream codec for both
     * saving and syncing.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> SOAKER_FLUID =
            COMPONENTS.registerComponentType("soaker_fluid",
                    b -> b.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * Colour of a dyed soaker, stored as a DyeColor so it saves and syncs through the dye's
     * serialized form.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DyeColor>> SOAKER_COLOR =
            COMPONENTS.registerComponentType("soaker_color",
                    b -> b.persistent(DyeColor.CODEC).networkSynchronized(DyeColor.STREAM_CODEC));

    /**
     * First backtank tank; kept apart from the second so each tank can be absent on its own when
     * empty.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> BACKTANK_FLUID =
            COMPONENTS.registerComponentType("backtank_fluid",
                    b -> b.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * Second backtank tank, with the same encoding as the first.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> BACKTANK_SECOND_FLUID =
            COMPONENTS.registerComponentType("backtank_second_fluid",
                    b -> b.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /** 0 = left tank, 1 = right tank, 2 = both (also when absent). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> BACKTANK_FEED =
            COMPONENTS.registerComponentType("backtank_feed",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Backtank colour, the backtank's counterpart to SOAKER_COLOR.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DyeColor>> BACKTANK_COLOR =
            COMPONENTS.registerComponentType("backtank_color",
                    b -> b.persistent(DyeColor.CODEC).networkSynchronized(DyeColor.STREAM_CODEC));

    /**
     * Static holder only, never instantiated.
     */
    private HoseDataComponents() {
    }

    /**
     * Hands the register to the mod event bus, which adds all seven types when the registry event
     * fires; until then every holder above is unbound.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
