// Stand-in for Create's OpenPipeEffectHandler: what a fluid does to the area an open pipe end pours into.
package com.simibubi.create.api.effect;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.impl.effect.WaterEffectHandler;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

public interface OpenPipeEffectHandler {

    SimpleRegistry<Fluid, OpenPipeEffectHandler> REGISTRY = WaterEffectHandler.registerDefaults(SimpleRegistry.create());

    void apply(Level level, AABB area, FluidStack fluid);
}
