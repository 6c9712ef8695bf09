// Stand-in for Sable's ServerSubLevelContainer: server sub-levels of a level and its physics system.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem = new SubLevelPhysicsSystem(this);

    ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return this.physicsSystem;
    }

    /** Makes a new, empty sub-level in a fresh plot. */
    public ServerSubLevel createSubLevel() {
        ServerSubLevel subLevel = new ServerSubLevel(this.getLevel(), UUID.randomUUID(), this.allocatePlot());
        this.add(subLevel);
        return subLevel;
    }

    @Override
    public void removeSubLevel(SubLevel subLevel) {
        super.removeSubLevel(subLevel);
        if (subLevel instanceof ServerSubLevel server) this.physicsSystem.getPipeline().removeBody(server);
    }
}
