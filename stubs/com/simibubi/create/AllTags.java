// Stand-in for Create's AllTags: the Create item tags this mod checks.
package com.simibubi.create;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AllTags {

    public enum AllItemTags {
        CHAIN_RIDEABLE("chain_rideable"),
        PRESSURIZED_AIR_SOURCES("pressurized_air_sources");

        public final TagKey<Item> tag;

        AllItemTags(String path) {
            this.tag = TagKey.create(Registries.ITEM, Create.asResource(path));
        }

        public boolean matches(ItemStack stack) {
            return stack.is(tag);
        }
    }
}
