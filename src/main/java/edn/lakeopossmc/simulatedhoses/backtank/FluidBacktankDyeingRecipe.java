/*
 * Reuses the soaker dyeing logic with the copper fluid backtank as the accepted item, so matching
 * and colouring come from SuperSoakerDyeingRecipe. Only the serializer differs, giving this recipe
 * its own registered type.
 */
package edn.lakeopossmc.simulatedhoses.backtank;

import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.HoseRecipes;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerDyeingRecipe;

import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * A copper fluid backtank and one dye give the same backtank in that colour, fluids, air and
 * enchantments kept. Only the copper one has dyed textures.
 */
public class FluidBacktankDyeingRecipe extends SuperSoakerDyeingRecipe {
	public FluidBacktankDyeingRecipe(CraftingBookCategory category) {
		super(category, HoseItems.COPPER_FLUID_BACKTANK);
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return HoseRecipes.FLUID_BACKTANK_DYEING.get();
	}
}
