// Stand-in for Minecraft's ArmorMaterial: only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, List<Layer> layers, float toughness, float knockbackResistance) {

    public static final class Layer {
        /**
         * assetName is ignored here; Minecraft's layer keeps it to find the armor textures.
         */
        public Layer(ResourceLocation assetName) {
        }
    }
}
