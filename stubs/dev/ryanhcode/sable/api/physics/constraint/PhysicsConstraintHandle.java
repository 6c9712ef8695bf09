// Stand-in for Sable's PhysicsConstraintHandle: a live joint that remembers its motors and can be removed.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PhysicsConstraintHandle {
    public record Motor(double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
    }

    @Nullable
    private final PhysicsPipelineBody bodyA;
    @Nullable
    private final PhysicsPipelineBody bodyB;
    private final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private boolean contactsEnabled = true;
    private boolean removed;

    public PhysicsConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
                                   PhysicsConstraintConfiguration configuration) {
        this.bodyA = bodyA;
        // The configuration is dropped, and the motors and contact setting below are only stored,
        // since no joint is simulated here as it is in Sable.
        this.bodyB = bodyB;
    }

    public boolean involves(PhysicsPipelineBody body) {
        return this.bodyA == body || this.bodyB == body;
    }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
        this.motors.put(axis, new Motor(target, stiffness, damping, hasMaxForce, maxForce));
    }

    public void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }

    /** Valid until removed, or until one of its bodies leaves the pipeline. */
    public boolean isValid() {
        return !this.removed && (this.bodyA == null || this.bodyA.isActive()) && (this.bodyB == null || this.bodyB.isActive());
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isRemoved() {
        return this.removed;
    }
}
