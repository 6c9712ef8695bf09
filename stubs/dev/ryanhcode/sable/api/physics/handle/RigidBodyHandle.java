// Stand-in for Sable's RigidBodyHandle: a live handle on a body in the pipeline; the body keeps the pose it was given.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.companion.math.Pose3d;

public class RigidBodyHandle {
    private final Pose3d pose;
    private boolean valid = true;

    public RigidBodyHandle(Pose3d pose) {
        this.pose = pose;
    }

    /** Writes the body's current pose into dest. Bodies are never simulated, so this is the pose they were given. */
    public Pose3d readPose(Pose3d dest) {
        return dest == this.pose ? dest : dest.set(this.pose);
    }

    public boolean isValid() {
        return this.valid;
    }

    public void remove() {
        this.valid = false;
    }
}
