// Stand-in for Create's FluidParticleData: a fluid particle (drip or splash) of a given fluid.
package com.simibubi.create.content.fluids.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidParticleData implements ParticleOptions {

    private final ParticleType<?> type;
    private final FluidStack fluid;

    public FluidParticleData(ParticleType<?> type, FluidStack fluid) {
        this.type = type;
        this.fluid = fluid;
    }

    public FluidStack getFluid() {
        return fluid;
    }

    @Override
    public ParticleType<?> getType() {
        return type;
    }
}
