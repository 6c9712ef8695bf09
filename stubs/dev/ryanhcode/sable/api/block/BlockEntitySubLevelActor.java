// Stand-in for Sable's BlockEntitySubLevelActor: block-entity hooks Sable calls for blocks on sub-levels.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BlockEntitySubLevelActor {
    /** Called once per physics substep for a block entity that sits on a sub-level. */
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }

    /** Other sub-levels this block entity is connected to, or null for none. */
    @Nullable
    default Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        return null;
    }
}
