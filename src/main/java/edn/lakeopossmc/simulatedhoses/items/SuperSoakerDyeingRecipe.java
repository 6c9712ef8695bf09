/*
 * Shapeless crafting recipe that recolours one item with one dye. matches requires the dye compat
 * to be loaded and target to find a valid grid. assemble scans the grid again, copies a single
 * item from it and hands that copy, with the dye's colour, to Dyeing.dyeStack. The public
 * constructor fixes the item to the super soaker, and the protected one lets a subclass dye
 * another item.
 */
package edn.lakeopossmc.simulatedhoses.items;

import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.HoseRecipes;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.fluids.Dyeing;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A super soaker and one dye give the same soaker in that colour, fluid and wear kept. The
 * colour only shows with Bits'n'Dyes, so the recipe matches only while it is loaded.
 */
public class SuperSoakerDyeingRecipe extends CustomRecipe {
	/**
	 * Read on each grid scan, so the registered item is looked up only when a recipe is checked.
	 */
	private final Supplier<? extends Item> dyed;

	public SuperSoakerDyeingRecipe(CraftingBookCategory category) {
		this(category, HoseItems.SUPER_SOAKER);
	}

	protected SuperSoakerDyeingRecipe(CraftingBookCategory category, Supplier<? extends Item> dyed) {
		super(category);
		this.dyed = dyed;
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return HoseDyeing.isLoaded() && target(input) != null;
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		ItemStack target = target(input);
		// assemble does its own check, so a call on a grid that would not match yields an empty
		// stack.
		if (target == null) return ItemStack.EMPTY;
		// Dyeing stamps the colour component on the copy; the rest of the patch comes along.
		return Dyeing.dyeStack(target.copyWithCount(1), color(input));
	}

	/** The one item to dye, or null unless the grid holds exactly it and one dye. */
	private ItemStack target(CraftingInput input) {
		ItemStack target = null;
		int dyes = 0;
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (stack.isEmpty()) continue;
			// Dyes are checked first, so a dye item never counts as the target.
			if (DyeColor.getColor(stack) != null) {
				dyes++;
			} else if (target == null && stack.is(dyed.get())) {
				// A second target item, or any other item, ends the scan with null.
				target = stack;
			} else {
				return null;
			}
		}
		// A soaker plus one red dye returns the soaker. A soaker with two dyes, a lone dye or an
		// empty grid gives null.
		return dyes == 1 ? target : null;
	}

	/**
	 * First dye in slot order; assemble calls this only after target has proved there is exactly
	 * one dye, so its null is not reached from there.
	 */
	private static DyeColor color(CraftingInput input) {
		for (int i = 0; i < input.size(); i++) {
			DyeColor color = DyeColor.getColor(input.getItem(i));
			if (color != null) return color;
		}
		return null;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		// One slot for the item, one for the dye.
		return width * height >= 2;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return HoseRecipes.SUPER_SOAKER_DYEING.get();
	}
}
