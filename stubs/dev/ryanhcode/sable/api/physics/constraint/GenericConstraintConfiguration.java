// Stand-in for Sable's GenericConstraintConfiguration: two anchored frames with a set of locked axes.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.Set;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record GenericConstraintConfiguration(Vector3dc localA, Vector3dc localB, Quaterniondc frameA, Quaterniondc frameB,
                                             Set<ConstraintJointAxis> lockedAxes) implements PhysicsConstraintConfiguration {
}
