/*
 * Builds a smithing transform result the same way the superclass does, then copies three backtank
 * data components from the addition stack onto it, so the addition's fluids and feed link move
 * onto the new item. The constructor keeps its own copies of the recipe parts because the
 * serializer's codecs read them back through these fields. The map codec and the stream codec both
 * rebuild the recipe through the same four-argument constructor.
 */
package edn.lakeopossmc.simulatedhoses.backtank;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseRecipes;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

/**
 * A smithing transform recipe that also copies the addition item's backtank components
 * (both fluids and the feed link) onto the result.
 */
public class FluidKeepingSmithingRecipe extends SmithingTransformRecipe {

    /**
     * Each supplier is resolved with get() on every assemble call rather than once here. The three
     * types are distinct, so the order of the copies does not affect the output.
     */
    private static final List<Supplier<? extends DataComponentType<?>>> KEPT =
        List.of(HoseDataComponents.BACKTANK_FLUID, HoseDataComponents.BACKTANK_SECOND_FLUID, HoseDataComponents.BACKTANK_FEED);

    /**
     * These copies of the superclass's arguments exist so the codec getters in Serializer can read
     * each part back.
     */
    private final Ingredient template;
    private final Ingredient base;
    private final Ingredient addition;
    private final ItemStack result;

    public FluidKeepingSmithingRecipe(Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        super(template, base, addition, result);
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    /** Same assembly as a plain smithing transform, then carry the components over. */
    @Override
    public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
        // The kept components are set after the superclass output exists, so where the output
        // already carries one of them, the addition's value overwrites it.
        ItemStack output = super.assemble(input, registries);
        for (Supplier<? extends DataComponentType<?>> kept : KEPT) {
            copy(kept.get(), input.addition(), output);
        }
        return output;
    }

    /**
     * A component missing on the addition is skipped, not cleared. For example, an addition
     * holding fluid but no feed link gives an output with that fluid and an untouched feed
     * component.
     */
    private static <T> void copy(DataComponentType<T> type, ItemStack from, ItemStack to) {
        T value = from.get(type);
        if (value != null) to.set(type, value);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return HoseRecipes.FLUID_KEEPING_SMITHING.get();
    }

    public static class Serializer implements RecipeSerializer<FluidKeepingSmithingRecipe> {
        private static final MapCodec<FluidKeepingSmithingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC.fieldOf("template").forGetter(r -> r.template),
            Ingredient.CODEC.fieldOf("base").forGetter(r -> r.base),
            Ingredient.CODEC.fieldOf("addition").forGetter(r -> r.addition),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result)
        ).apply(instance, FluidKeepingSmithingRecipe::new));

        /**
         * The codec pairs must stay in constructor parameter order: template, base, addition,
         * result.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, FluidKeepingSmithingRecipe> STREAM_CODEC =
            StreamCodec.composite(
                Ingredient.CONTENTS_STREAM_CODEC, r -> r.template,
                Ingredient.CONTENTS_STREAM_CODEC, r -> r.base,
                Ingredient.CONTENTS_STREAM_CODEC, r -> r.addition,
                ItemStack.STREAM_CODEC, r -> r.result,
                FluidKeepingSmithingRecipe::new
            );

        @Override
        public MapCodec<FluidKeepingSmithingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, FluidKeepingSmithingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
