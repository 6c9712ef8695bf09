// Stand-in for Sable's ConstraintJointAxis: the six degrees of freedom of a joint.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ConstraintJointAxis {
    LINEAR_X, LINEAR_Y, LINEAR_Z, ANGULAR_X, ANGULAR_Y, ANGULAR_Z;

    public static final Set<ConstraintJointAxis> LINEAR = Collections.unmodifiableSet(EnumSet.of(LINEAR_X, LINEAR_Y, LINEAR_Z));
    public static final Set<ConstraintJointAxis> ANGULAR = Collections.unmodifiableSet(EnumSet.of(ANGULAR_X, ANGULAR_Y, ANGULAR_Z));
}
