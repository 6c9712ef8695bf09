// Stand-in for Minecraft's BlockTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CONVERTABLE_TO_MUD = create("convertable_to_mud");
    public static final TagKey<Block> SAPLINGS = create("saplings");

    static {
        // Tag members are fixed in code here, while Minecraft's come from data packs when they
        // load.
        TagKey.fill(CONVERTABLE_TO_MUD, "dirt", "coarse_dirt", "rooted_dirt");
        TagKey.fill(SAPLINGS, "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "azalea", "flowering_azalea", "mangrove_propagule", "cherry_sapling");
    }

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
