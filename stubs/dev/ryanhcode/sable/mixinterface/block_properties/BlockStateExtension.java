// Stand-in for Sable's BlockStateExtension: the physics properties a block state carries.
package dev.ryanhcode.sable.mixinterface.block_properties;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyTypes;

public interface BlockStateExtension {
    <T> T sable$getProperty(PhysicsBlockPropertyTypes.PhysicsBlockPropertyType<T> type);
}
