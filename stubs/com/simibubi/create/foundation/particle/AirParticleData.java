// Stand-in for Create's AirParticleData: an air puff particle with drag and speed.
package com.simibubi.create.foundation.particle;

import com.simibubi.create.AllParticleTypes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class AirParticleData implements ParticleOptions {

    private final float speed;

    /**
     * Drag is dropped here; Create's AirParticleData keeps it.
     */
    public AirParticleData(float drag, float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    public ParticleType<?> getType() {
        return AllParticleTypes.AIR.get();
    }
}
