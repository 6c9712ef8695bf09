// Stand-in for Sable's PhysicsPipeline: keeps bodies and constraints; nothing is simulated, so bodies never move.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();

    /** Adds a box body; the returned handle reads back the pose it was given. */
    public RigidBodyHandle addBox(Pose3dc pose, Vector3dc halfExtents, double mass) {
        // The half extents and mass are ignored, and the handle keeps a copy of the given pose,
        // since nothing here simulates bodies the way Sable's pipeline does.
        return new RigidBodyHandle(new Pose3d(pose));
    }

    public PhysicsConstraintHandle addConstraint(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
                                                 PhysicsConstraintConfiguration configuration) {
        PhysicsConstraintHandle handle = switch (configuration) {
            case FixedConstraintConfiguration fixed -> new FixedConstraintHandle(bodyA, bodyB, fixed);
            case GenericConstraintConfiguration generic -> new GenericConstraintHandle(bodyA, bodyB, generic);
            default -> new PhysicsConstraintHandle(bodyA, bodyB, configuration);
        };
        this.constraints.removeIf(existing -> !existing.isValid());
        this.constraints.add(handle);
        return handle;
    }

    public Vector3d getLinearVelocity(PhysicsPipelineBody body, Vector3d dest) {
        // Always zero in this stub because no body moves, unlike Sable, which reports the
        // simulated velocity (the angular one below likewise).
        return dest.zero();
    }

    public Vector3d getAngularVelocity(PhysicsPipelineBody body, Vector3d dest) {
        return dest.zero();
    }

    /** Bodies are never simulated, so added velocity has no effect. */
    public void addLinearAndAngularVelocity(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular) {
    }

    /** Bodies are never simulated, so impulses have no effect. */
    public void applyLinearAndAngularImpulse(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular) {
    }

    /** Places the body at the given pose (position of its rotation point, orientation). */
    public void teleport(ServerSubLevel body, Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }

    /** Drops the constraints that touch a body leaving the pipeline. */
    public void removeBody(PhysicsPipelineBody body) {
        for (PhysicsConstraintHandle handle : this.constraints) {
            if (handle.involves(body)) handle.remove();
        }
        this.constraints.removeIf(existing -> !existing.isValid());
    }
}
