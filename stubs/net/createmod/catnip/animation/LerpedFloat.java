// Stand-in for catnip's LerpedFloat: a value that chases a target each tick and interpolates between ticks.
package net.createmod.catnip.animation;

import net.minecraft.util.Mth;

public class LerpedFloat {

    private float previousValue;
    private float value;
    private float chaseTarget;
    private float chaseSpeed;
    private Chaser chaser = Chaser.LINEAR;

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaser = chaser;
        return this;
    }

    public void tickChaser() {
        previousValue = value;
        value = (float) chaser.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return Mth.lerp(partialTicks, previousValue, value);
    }

    @FunctionalInterface
    public interface Chaser {
        /** Moves by at most speed toward the target. */
        Chaser LINEAR = (current, speed, target) -> current + Mth.clamp(target - current, -speed, speed);

        double chase(double current, double speed, double target);
    }
}
