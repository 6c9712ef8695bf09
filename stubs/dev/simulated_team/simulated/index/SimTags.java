// Stand-in for Simulated's tag index: the item tags the mod tests.
package dev.simulated_team.simulated.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class SimTags {
    public static final class Items {
        public static final TagKey<Item> DESTROYS_ROPE = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("simulated", "destroys_rope"));

        private Items() {
        }
    }

    private SimTags() {
    }
}
