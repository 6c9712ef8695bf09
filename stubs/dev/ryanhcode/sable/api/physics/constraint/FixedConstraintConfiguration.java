// Stand-in for Sable's FixedConstraintConfiguration: a weld of two local anchors at a relative orientation.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FixedConstraintConfiguration(Vector3dc localA, Vector3dc localB, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration {
}
