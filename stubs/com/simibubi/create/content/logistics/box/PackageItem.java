// Stand-in for Create's PackageItem: a cardboard package item of a given size.
package com.simibubi.create.content.logistics.box;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PackageItem extends Item {

    private final int heightPixels;

    public PackageItem(Properties properties, int widthPixels, int heightPixels) {
        super(properties.stacksTo(1));
        this.heightPixels = heightPixels;
    }

    public static boolean isPackage(ItemStack stack) {
        return stack.getItem() instanceof PackageItem;
    }

    public static float getHeight(ItemStack box) {
        return box.getItem() instanceof PackageItem item ? item.heightPixels / 16f : 1;
    }
}
