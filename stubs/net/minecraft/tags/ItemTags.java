// Stand-in for Minecraft's ItemTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Members are fixed here; the game loads them from data packs.
 */
public final class ItemTags {
    public static final TagKey<Item> DYEABLE = create("dyeable");

    static {
        TagKey.fill(DYEABLE, "leather_helmet", "leather_chestplate", "leather_leggings", "leather_boots", "leather_horse_armor", "wolf_armor");
    }

    private ItemTags() {}

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
