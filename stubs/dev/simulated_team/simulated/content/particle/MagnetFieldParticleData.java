// Stand-in for Simulated's magnet field-line particle options.
package dev.simulated_team.simulated.content.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record MagnetFieldParticleData(boolean negative) implements ParticleOptions {
    public static final ParticleType<MagnetFieldParticleData> TYPE = new ParticleType<>(false) {
    };

    @Override
    public ParticleType<?> getType() {
        return TYPE;
    }
}
