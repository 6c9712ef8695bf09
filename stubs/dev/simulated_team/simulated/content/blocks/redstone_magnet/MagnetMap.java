// Stand-in for Simulated's MagnetMap: the loaded magnets of each level (by section) and the live pairs between them.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.util.SimMovementContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MagnetMap<T extends SmartBlockEntity & SimMagnet> {
    /** How far (in the world) findNearby looks. */
    public static final double NEARBY_RANGE = 16.0;

    @FunctionalInterface
    public interface PairFactory<T extends SmartBlockEntity & SimMagnet> {
        MagnetPair<T> create(Level level, BlockPos pos1, BlockPos pos2);
    }

    public final Map<Level, Map<SectionPos, HashSet<BlockPos>>> magnetMap = new WeakHashMap<>();
    private final Map<Level, List<MagnetPair<T>>> pairs = new WeakHashMap<>();

    public void add(Level level, BlockPos pos) {
        this.magnetMap.computeIfAbsent(level, l -> new java.util.HashMap<>())
                .computeIfAbsent(SectionPos.of(pos), s -> new HashSet<>()).add(pos.immutable());
    }

    public void remove(Level level, BlockPos pos) {
        Map<SectionPos, HashSet<BlockPos>> sections = this.magnetMap.get(level);
        if (sections == null) return;
        SectionPos section = SectionPos.of(pos);
        HashSet<BlockPos> magnets = sections.get(section);
        if (magnets != null && magnets.remove(pos) && magnets.isEmpty()) sections.remove(section);
    }

    /** Adds a pair for the two magnets unless one already joins them. */
    public boolean tryAddPair(Level level, BlockPos pos1, BlockPos pos2, PairFactory<T> factory) {
        List<MagnetPair<T>> levelPairs = this.pairs.computeIfAbsent(level, l -> new ArrayList<>());
        for (MagnetPair<T> pair : levelPairs) {
            if (pair.joins(pos1, pos2)) return false;
        }
        levelPairs.add(factory.create(level, pos1.immutable(), pos2.immutable()));
        return true;
    }

    /** Game tick: each pair ticks, and pairs whose magnets are gone or inactive are dropped. */
    public void tick(Level level) {
        List<MagnetPair<T>> levelPairs = this.pairs.get(level);
        if (levelPairs == null) return;
        for (MagnetPair<T> pair : List.copyOf(levelPairs)) {
            pair.tick();
            if (pair.isRemoved()) levelPairs.remove(pair);
        }
    }

    /** Physics step: each pair applies its forces to the bodies its magnets sit on. */
    public void physicsTick(double timeStep, Level level) {
        List<MagnetPair<T>> levelPairs = this.pairs.get(level);
        if (levelPairs == null) return;
        for (MagnetPair<T> pair : List.copyOf(levelPairs)) {
            pair.applyForces(timeStep);
        }
    }

    /** The other magnets of the level within NEARBY_RANGE (world distance) of the context. */
    public List<SimMovementContext> findNearby(SimMovementContext context) {
        List<SimMovementContext> nearby = new ArrayList<>();
        Map<SectionPos, HashSet<BlockPos>> sections = this.magnetMap.get(context.level());
        if (sections == null) return nearby;
        for (HashSet<BlockPos> magnets : sections.values()) {
            for (BlockPos pos : magnets) {
                if (pos.equals(context.localBlockPos()) || !context.level().isLoaded(pos)) continue;
                SimMovementContext other = SimMovementContext.getMovementContext(context.level(), Vec3.atCenterOf(pos));
                if (other.globalPosition().distanceToSqr(context.globalPosition()) <= NEARBY_RANGE * NEARBY_RANGE) nearby.add(other);
            }
        }
        return nearby;
    }
}
