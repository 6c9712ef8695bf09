// Stand-in for Create's AllEnchantments: the key of the Capacity enchantment.
package com.simibubi.create;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

public class AllEnchantments {

    public static final ResourceKey<Enchantment> CAPACITY = ResourceKey.create(Registries.ENCHANTMENT, Create.asResource("capacity"));
}
