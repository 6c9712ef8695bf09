/*
 * Registers the plant food fluid: one fluid type carrying its physical and sound properties, plus
 * a source fluid and a flowing fluid. The source and flowing fluids share a properties builder
 * that links them to each other, the fluid block and the bucket item. register attaches both
 * deferred registers to the mod event bus.
 */
package edn.lakeopossmc.simulatedhoses;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class HoseFluids {
    public static final DeferredRegister<FluidType> FLUID_TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "simulatedhoses");
    public static final DeferredRegister<Fluid> FLUIDS =
        DeferredRegister.create(Registries.FLUID, "simulatedhoses");

    /**
     * Behaves like water for entities and pathfinding: it can be swum in, can drown, extinguishes
     * fire, carries boats, hydrates, and marks its block as a water path type. Density and
     * viscosity are both 1000.
     */
    public static final DeferredHolder<FluidType, FluidType> PLANT_FOOD_TYPE =
        FLUID_TYPES.register("plant_food", () -> new FluidType(FluidType.Properties.create()
            .descriptionId("fluid_type.simulatedhoses.plant_food")
            .canSwim(true)
            .canDrown(true)
            .canExtinguish(true)
            .supportsBoating(true)
            .canHydrate(true)
            .pathType(PathType.WATER)
            .adjacentPathType(null)
            .density(1000)
            .viscosity(1000)
            .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
            .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)));

    /**
     * Source and flowing each call plantFoodProperties, so each gets its own Properties instance.
     * The holders are passed unresolved, which lets the fluid type, source and flowing entries
     * refer to each other even though they are declared in this order.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> PLANT_FOOD =
        FLUIDS.register("plant_food", () -> new BaseFlowingFluid.Source(plantFoodProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_PLANT_FOOD =
        FLUIDS.register("flowing_plant_food", () -> new BaseFlowingFluid.Flowing(plantFoodProperties()));

    /**
     * A levelDecreasePerBlock of 2 halves how far the fluid spreads. On flat ground a source
     * reaches 3 blocks (levels 6, 4, 2) where water reaches 7. A slopeFindDistance of 3 shortens
     * the search for a downhill edge from the builder's default of 4.
     */
    private static BaseFlowingFluid.Properties plantFoodProperties() {
        return new BaseFlowingFluid.Properties(PLANT_FOOD_TYPE, PLANT_FOOD, FLOWING_PLANT_FOOD)
            .block(HoseBlocks.PLANT_FOOD)
            .bucket(HoseItems.PLANT_FOOD_BUCKET)
            .levelDecreasePerBlock(2)
            .slopeFindDistance(3)
            .explosionResistance(100f);
    }

    /**
     * Both registers must be attached for the holders above to resolve.
     */
    public static void register(IEventBus modEventBus) {
        FLUID_TYPES.register(modEventBus);
        FLUIDS.register(modEventBus);
    }

    private HoseFluids() {
    }
}
