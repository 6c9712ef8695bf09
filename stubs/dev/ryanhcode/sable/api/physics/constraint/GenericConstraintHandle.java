// Stand-in for Sable's GenericConstraintHandle: a six-axis joint that also remembers its per-axis limits.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GenericConstraintHandle extends PhysicsConstraintHandle {
    public record Limit(double min, double max) {
    }

    private final Map<ConstraintJointAxis, Limit> limits = new EnumMap<>(ConstraintJointAxis.class);

    public GenericConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
                                   GenericConstraintConfiguration configuration) {
        super(bodyA, bodyB, configuration);
    }

    public void setLimit(ConstraintJointAxis axis, double min, double max) {
        // Only stored; no joint is simulated here, so limits change nothing.
        this.limits.put(axis, new Limit(min, max));
    }
}
