// Stand-in for Simulated's physics staff server handler: which sub-levels a staff holds locked, per level.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    private final Set<UUID> locked = new HashSet<>();

    public static synchronized PhysicsStaffServerHandler get(ServerLevel level) {
        return HANDLERS.computeIfAbsent(level, l -> new PhysicsStaffServerHandler());
    }

    public boolean isLocked(SubLevel subLevel) {
        return this.locked.contains(subLevel.getUniqueId());
    }
}
