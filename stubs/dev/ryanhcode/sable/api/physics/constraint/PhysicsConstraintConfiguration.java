// Stand-in for Sable's constraint configurations: what kind of joint to make between two bodies.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintConfiguration {
}
