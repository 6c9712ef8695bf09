/*
 * Registers the recipe serializers for the fluid backtank recipe, backtank and super soaker
 * dyeing, and the fluid-keeping smithing upgrade, and attaches them to the mod bus through
 * register(modEventBus). Three of the four are SimpleCraftingRecipeSerializer wrappers, so their
 * recipe JSON carries nothing beyond the crafting category and all matching logic lives in the
 * recipe classes.
 */
package edn.lakeopossmc.simulatedhoses;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankDyeingRecipe;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankRecipe;
import edn.lakeopossmc.simulatedhoses.backtank.FluidKeepingSmithingRecipe;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerDyeingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "simulatedhoses");

    /**
     * The constructor reference receives only the crafting book category; the serializer reads and
     * writes that value itself.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<FluidBacktankRecipe>>
            FLUID_BACKTANK = SERIALIZERS.register("fluid_backtank",
            () -> new SimpleCraftingRecipeSerializer<>(FluidBacktankRecipe::new));

    /**
     * The smithing recipe supplies its own serializer class, so its constructor reference serves
     * directly as the supplier instead of a lambda.
     */
    public static final DeferredHolder<RecipeSerializer<?>, FluidKeepingSmithingRecipe.Serializer>
            FLUID_KEEPING_SMITHING = SERIALIZERS.register("fluid_keeping_smithing",
            FluidKeepingSmithingRecipe.Serializer::new);

    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<SuperSoakerDyeingRecipe>>
            SUPER_SOAKER_DYEING = SERIALIZERS.register("super_soaker_dyeing",
            () -> new SimpleCraftingRecipeSerializer<>(SuperSoakerDyeingRecipe::new));

    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<FluidBacktankDyeingRecipe>>
            FLUID_BACKTANK_DYEING = SERIALIZERS.register("fluid_backtank_dyeing",
            () -> new SimpleCraftingRecipeSerializer<>(FluidBacktankDyeingRecipe::new));

    private HoseRecipes() {
    }

    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}
