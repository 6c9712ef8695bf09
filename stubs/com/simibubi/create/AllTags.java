// Stand-in for Create's AllTags: the Create item tags this mod checks; Create's own data adds its backtanks to the air sources.
package com.simibubi.create;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AllTags {

    public enum AllItemTags {
        CHAIN_RIDEABLE("chain_rideable"),
        PRESSURIZED_AIR_SOURCES("pressurized_air_sources", "copper_backtank", "netherite_backtank");

        public final TagKey<Item> tag;

        /**
         * Members are filled in when the enum loads; in the game, a tag's members come from data
         * packs.
         */
        AllItemTags(String path, String... createMembers) {
            this.tag = TagKey.create(Registries.ITEM, Create.asResource(path));
            for (String member : createMembers)
                TagKey.MEMBERS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet()).add(Create.asResource(member));
        }

        public boolean matches(ItemStack stack) {
            return stack.is(tag);
        }
    }
}
