// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, kept per level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private int nextPlot;

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    @Nullable
    public static SubLevelContainer getContainer(@Nullable Level level) {
        if (level == null) return null;
        if (level instanceof ServerLevel server) return getContainer(server);
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
        }
    }

    @Nullable
    public static ServerSubLevelContainer getContainer(@Nullable ServerLevel level) {
        if (level == null) return null;
        synchronized (CONTAINERS) {
            return (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer((ServerLevel) l));
        }
    }

    public Level getLevel() {
        return this.level;
    }

    @Nullable
    public SubLevel getSubLevel(UUID id) {
        return this.subLevels.get(id);
    }

    /** The sub-level whose plot holds this chunk, if any. */
    @Nullable
    public SubLevel getSubLevel(ChunkPos chunk) {
        for (SubLevel subLevel : this.subLevels.values()) {
            if (subLevel.containsChunk(chunk)) return subLevel;
        }
        return null;
    }

    public Collection<SubLevel> getAllSubLevels() {
        return List.copyOf(this.subLevels.values());
    }

    protected int allocatePlot() {
        return this.nextPlot++;
    }

    protected void add(SubLevel subLevel) {
        this.subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    /** A client level's copy of a sub-level, as Sable's sync brings it in: the next free plot. */
    public ClientSubLevel addClientSubLevel(UUID id) {
        ClientSubLevel subLevel = new ClientSubLevel(this.level, id, this.allocatePlot());
        this.add(subLevel);
        return subLevel;
    }

    public void removeSubLevel(SubLevel subLevel) {
        if (this.subLevels.remove(subLevel.getUniqueId()) != null) subLevel.markRemoved();
    }
}
