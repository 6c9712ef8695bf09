// Stand-in for Sable's ClientSubLevel: a client copy of a sub-level; its render pose is its kept pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(Level level, UUID id, int plot) {
        super(level, id, plot);
    }

    public Pose3dc renderPose(float partialTick) {
        return this.logicalPose();
    }
}
