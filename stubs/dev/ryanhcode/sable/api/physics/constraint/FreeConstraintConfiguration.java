// Stand-in for Sable's FreeConstraintConfiguration: a joint with every axis free (driven by motors) between two anchors.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FreeConstraintConfiguration(Vector3dc localA, Vector3dc localB, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration {
}
