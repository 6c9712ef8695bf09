// Stand-in for Sable's ServerSubLevel: a server sub-level that is also a (never moving) rigid body of the pipeline.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private final RigidBodyHandle handle = new RigidBodyHandle(this.logicalPose());
    private final MassTracker massTracker = new MassTracker(this);

    public ServerSubLevel(ServerLevel level, UUID id, int plot) {
        super(level, id, plot);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public RigidBodyHandle getHandle() {
        return this.handle;
    }

    public MassTracker getMassTracker() {
        return this.massTracker;
    }

    @Override
    public boolean isActive() {
        return !this.isRemoved();
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        this.handle.remove();
    }
}
