/*
 * A crafting grid matches when it holds exactly one item that is not a Fluid Tank, at least one
 * Fluid Tank, and nothing else, and that item can climb as many backtank rungs as there are Fluid
 * Tanks. Both matches and assemble run the same check through backtank(), so a grid never passes
 * matches yet assembles to nothing. The result is the upgraded item carrying the input's component
 * patch.
 */
package edn.lakeopossmc.simulatedhoses.backtank;

import com.simibubi.create.AllBlocks;

import edn.lakeopossmc.simulatedhoses.HoseRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Crafting a backtank with Fluid Tanks turns it into the fluid backtank with
 * that many more tanks, keeping the input backtank's components.
 */
public class FluidBacktankRecipe extends CustomRecipe {
	public FluidBacktankRecipe(CraftingBookCategory category) {
		super(category);
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return backtank(input) != null;
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		ItemStack backtank = backtank(input);
		if (backtank == null) return ItemStack.EMPTY;

		// Same enchants, same air, same everything else as the input backtank.
		ItemStack result = new ItemStack(FluidBacktanks.withMoreTanks(backtank.getItem(), tanks(input)));
		// Copying the patch carries over what was changed on the input stack, such as
		// enchantments, air and stored fluid.
		result.applyComponents(backtank.getComponentsPatch());

		return result;
	}

	private ItemStack backtank(CraftingInput input) {
		ItemStack backtank = null;
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (stack.isEmpty()) continue;
			if (stack.is(AllBlocks.FLUID_TANK.asItem())) continue;

			// A second item that is not a Fluid Tank rules the grid out.
			if (backtank != null) return null;
			backtank = stack;
		}

		int tanks = tanks(input);
		// Example: a copper backtank with one Fluid Tank climbs to the copper fluid backtank, but
		// with two it would need index 2 on a two-rung ladder, so it gets null and does not match;
		// an item on no ladder also gets null.
		return backtank == null || tanks <= 0 || FluidBacktanks.withMoreTanks(backtank.getItem(), tanks) == null
			? null
			: backtank;
	}

	/** How many Fluid Tanks are in the grid. */
	private static int tanks(CraftingInput input) {
		int tanks = 0;
		for (int i = 0; i < input.size(); i++) {
			if (input.getItem(i).is(AllBlocks.FLUID_TANK.asItem())) tanks++;
		}
		return tanks;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		// At least two slots are needed, one for the backtank and one for a Fluid Tank.
		return width * height >= 2;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return HoseRecipes.FLUID_BACKTANK.get();
	}
}
