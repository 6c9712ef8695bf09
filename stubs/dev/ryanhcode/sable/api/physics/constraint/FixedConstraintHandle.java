// Stand-in for Sable's FixedConstraintHandle: the handle of a weld.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

import org.jetbrains.annotations.Nullable;

public class FixedConstraintHandle extends PhysicsConstraintHandle {
    public FixedConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
                                 FixedConstraintConfiguration configuration) {
        super(bodyA, bodyB, configuration);
    }
}
