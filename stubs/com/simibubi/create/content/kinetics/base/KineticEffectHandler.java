// Stand-in for Create's KineticEffectHandler: rotation indicator effects of a kinetic block entity (client particles only).
package com.simibubi.create.content.kinetics.base;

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

    public void spawnRotationIndicators() {
    }
}
