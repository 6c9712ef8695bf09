/*
 * Registers four particle types under simulatedhoses and hooks them to the mod bus through
 * register(modEventBus); the holders can be read only once that registration has run.
 */
package edn.lakeopossmc.simulatedhoses;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "simulatedhoses");

    /**
     * The false flag leaves each type subject to the client's particle settings and distance limit
     * instead of always being shown. None of these types carries extra data, so spawning one needs
     * only the type itself.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PAINT_GLOB =
            PARTICLES.register("paint_glob", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLUID_SPRAY =
            PARTICLES.register("fluid_spray", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MAGMA_GLOB =
            PARTICLES.register("magma_glob", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VISCOUS_GLOB =
            PARTICLES.register("viscous_glob", () -> new SimpleParticleType(false));

    private HoseParticles() {
    }

    public static void register(IEventBus modEventBus) {
        PARTICLES.register(modEventBus);
    }
}
