// Stand-in for Minecraft's CraftingInput: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    private final int width;
    private final List<ItemStack> items;

    private CraftingInput(int width, List<ItemStack> items) {
        this.width = width;
        this.items = items;
    }

    /**
     * The height is ignored and empty edge rows and columns are kept, unlike Minecraft's, which
     * trims them.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        return new CraftingInput(width, List.copyOf(items));
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public List<ItemStack> items() {
        return items;
    }
}
