// Stand-in for Simulated's auger rotation-indicator particle options.
package dev.simulated_team.simulated.content.particle;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record AugerIndicatorParticleData(int color, int speed, float initialRadius, float targetRadius, float offset,
                                         int lifespan, Direction flow) implements ParticleOptions {
    public static final ParticleType<AugerIndicatorParticleData> TYPE = new ParticleType<>(false) {
    };

    @Override
    public ParticleType<?> getType() {
        return TYPE;
    }
}
