// Stand-in for Simulated's ServerLevelRopeManager: the rope strands of each level, by id.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ServerLevelRopeManager {
    private static final Map<Level, ServerLevelRopeManager> MANAGERS = new WeakHashMap<>();

    private final Map<UUID, ServerRopeStrand> strands = new LinkedHashMap<>();

    public static synchronized ServerLevelRopeManager get(Level level) {
        return MANAGERS.computeIfAbsent(level, l -> new ServerLevelRopeManager());
    }

    public void add(ServerRopeStrand strand) {
        this.strands.put(strand.getId(), strand);
    }

    public void remove(ServerRopeStrand strand) {
        this.strands.remove(strand.getId());
    }

    @Nullable
    public ServerRopeStrand getStrand(@Nullable UUID id) {
        return id == null ? null : this.strands.get(id);
    }
}
