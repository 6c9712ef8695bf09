// Stand-in for Sable's physics block property types: named per-block physics values with defaults.
package dev.ryanhcode.sable.physics.config.block_properties;

import java.util.function.Supplier;

public final class PhysicsBlockPropertyTypes {
    public record PhysicsBlockPropertyType<T>(String name, T defaultValue) {
    }

    private static final PhysicsBlockPropertyType<Double> MASS_TYPE = new PhysicsBlockPropertyType<>("mass", 1.0);
    public static final Supplier<PhysicsBlockPropertyType<Double>> MASS = () -> MASS_TYPE;

    private PhysicsBlockPropertyTypes() {
    }
}
