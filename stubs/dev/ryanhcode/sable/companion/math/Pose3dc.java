// Stand-in for Sable's read-only Pose3dc: a rigid pose (position, orientation, rotation point) and its transforms.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3d transformPosition(Vector3dc local, Vector3d dest);

    default Vector3d transformPosition(Vector3d local) {
        return this.transformPosition(local, local);
    }

    default Vec3 transformPosition(Vec3 local) {
        Vector3d world = this.transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(world.x, world.y, world.z);
    }

    Vector3d transformPositionInverse(Vector3dc world, Vector3d dest);

    default Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return this.orientation().transformInverse(world, dest);
    }
}
