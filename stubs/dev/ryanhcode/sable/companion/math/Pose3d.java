// Stand-in for Sable's Pose3d: world = orientation * (local - rotationPoint) + position.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        this.set(other);
    }

    public Pose3d set(Pose3dc other) {
        this.position.set(other.position());
        this.orientation.set(other.orientation());
        this.rotationPoint.set(other.rotationPoint());
        return this;
    }

    @Override
    public Vector3d position() {
        return this.position;
    }

    @Override
    public Quaterniond orientation() {
        return this.orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return this.rotationPoint;
    }

    @Override
    public Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        dest.set(local).sub(this.rotationPoint);
        return this.orientation.transform(dest).add(this.position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(this.position);
        return this.orientation.transformInverse(dest).add(this.rotationPoint);
    }
}
