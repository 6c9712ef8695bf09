// Stand-in for Minecraft's ArmorMaterials: only the members this mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class ArmorMaterials {
    /**
     * Held directly, not registered, so this holder has no registry key, unlike Minecraft's
     * registered materials.
     */
    public static final Holder<ArmorMaterial> NETHERITE = make("netherite", 3, 6, 8, 3, 3, 15, 3.0F, 0.1F);

    private ArmorMaterials() {
    }

    private static Holder<ArmorMaterial> make(String name, int boots, int legs, int chest, int helmet, int body,
                                              int enchantment, float toughness, float knockback) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, legs);
        defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.HELMET, helmet);
        defense.put(ArmorItem.Type.BODY, body);
        List<ArmorMaterial.Layer> layers = List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name)));
        return Holder.direct(new ArmorMaterial(defense, enchantment, layers, toughness, knockback));
    }
}
