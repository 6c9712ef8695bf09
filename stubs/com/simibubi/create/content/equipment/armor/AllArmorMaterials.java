// Stand-in for Create's AllArmorMaterials: the copper diving armor material.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.Create;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

public class AllArmorMaterials {

    public static final Holder<ArmorMaterial> COPPER = copper();

    private static Holder<ArmorMaterial> copper() {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, 1);
        defense.put(ArmorItem.Type.LEGGINGS, 2);
        defense.put(ArmorItem.Type.CHESTPLATE, 3);
        defense.put(ArmorItem.Type.HELMET, 2);
        defense.put(ArmorItem.Type.BODY, 3);
        return Holder.direct(new ArmorMaterial(defense, 7, List.of(new ArmorMaterial.Layer(Create.asResource("copper_diving"))), 0, 0));
    }
}
