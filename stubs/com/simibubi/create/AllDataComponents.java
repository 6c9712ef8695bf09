// Stand-in for Create's AllDataComponents: the Create data component types this mod reads and writes.
package com.simibubi.create;

import com.simibubi.create.content.fluids.potion.PotionFluid;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;

public class AllDataComponents {

    /**
     * Registered as soon as this class loads, unlike Create's component types, which go through a
     * deferred register.
     */
    public static final DataComponentType<Integer> BACKTANK_AIR = register("backtank_air",
            DataComponentType.<Integer>builder().persistent(Codec.INT).build());

    public static final DataComponentType<PotionFluid.BottleType> POTION_FLUID_BOTTLE_TYPE =
            register("potion_fluid_bottle_type", DataComponentType.<PotionFluid.BottleType>builder().build());

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Create.asResource(name), type);
    }
}
