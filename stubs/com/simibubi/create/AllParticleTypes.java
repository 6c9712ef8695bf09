// Stand-in for Create's AllParticleTypes: the Create particle types this mod spawns.
package com.simibubi.create;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

public enum AllParticleTypes {
    AIR,
    FLUID_PARTICLE,
    FLUID_DRIP;

    private final ParticleType<ParticleOptions> type = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            Create.asResource(name().toLowerCase(Locale.ROOT)), new ParticleType<>(false) {
            });

    public ParticleType<?> get() {
        return type;
    }
}
