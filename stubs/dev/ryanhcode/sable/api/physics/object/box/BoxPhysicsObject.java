// Stand-in for Sable's BoxPhysicsObject: a free box body; it keeps the pose it was made with.
package dev.ryanhcode.sable.api.physics.object.box;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class BoxPhysicsObject implements PhysicsPipelineBody {
    private final Pose3d pose;
    private final Vector3d halfExtents;
    private final double mass;
    @Nullable
    private RigidBodyHandle handle;

    public BoxPhysicsObject(Pose3dc pose, Vector3dc halfExtents, double mass) {
        this.pose = new Pose3d(pose);
        this.halfExtents = new Vector3d(halfExtents);
        this.mass = mass;
    }

    public Pose3dc getPose() {
        return this.pose;
    }

    public Vector3dc getHalfExtents() {
        return this.halfExtents;
    }

    public double getMass() {
        return this.mass;
    }

    /** Set by the physics system when the box is added (its live handle) or removed (null). */
    public void setHandle(@Nullable RigidBodyHandle handle) {
        this.handle = handle;
    }

    /** Refreshes the kept pose from the pipeline. */
    public void updatePose() {
        if (this.handle != null) {
            this.handle.readPose(this.pose);
        }
    }

    @Override
    public boolean isActive() {
        return this.handle != null && this.handle.isValid();
    }
}
