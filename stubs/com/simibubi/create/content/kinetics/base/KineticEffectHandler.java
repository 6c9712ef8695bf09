// Stand-in for Create's KineticEffectHandler: rotation indicator effects of a kinetic block entity (particles).
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class KineticEffectHandler {

    protected final KineticBlockEntity kineticBlockEntity;
    private boolean indicatorsQueued;

    public KineticEffectHandler(KineticBlockEntity kte) {
        this.kineticBlockEntity = kte;
    }

    public void tick() {
        if (indicatorsQueued) {
            indicatorsQueued = false;
            spawnRotationIndicators();
        }
    }

    public void queueRotationIndicators() {
        indicatorsQueued = true;
    }

    /**
     * This stub's body is empty, so queued indicators spawn nothing; Create spawns rotation
     * indicator particles here.
     */
    public void spawnRotationIndicators() {
    }

    /** Smoke puffs at the block, shown when it is overstressed. */
    public void triggerOverStressedEffect() {
        Level level = kineticBlockEntity.getLevel();
        if (level == null) return;
        Vec3 at = Vec3.atCenterOf(kineticBlockEntity.getBlockPos());
        for (int i = 0; i < 4; i++)
            level.addParticle(ParticleTypes.SMOKE, at.x + level.random.nextFloat() - .5, at.y + .5, at.z + level.random.nextFloat() - .5, 0, 1 / 32f, 0);
    }
}
