// Stand-in for Create's FluidFX: picks the particle for a fluid (vanilla drips for water and lava).
package com.simibubi.create.content.fluids;

import com.simibubi.create.AllParticleTypes;
import com.simibubi.create.content.fluids.particle.FluidParticleData;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidFX {

    public static ParticleOptions getFluidParticle(FluidStack fluid) {
        return new FluidParticleData(AllParticleTypes.FLUID_PARTICLE.get(), fluid);
    }

    public static ParticleOptions getDrippingParticle(FluidStack fluid) {
        if (fluid.is(FluidTags.WATER)) return ParticleTypes.DRIPPING_WATER;
        if (fluid.is(FluidTags.LAVA)) return ParticleTypes.DRIPPING_LAVA;
        return new FluidParticleData(AllParticleTypes.FLUID_DRIP.get(), fluid);
    }
}
