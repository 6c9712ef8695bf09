// Stand-in for Create's KineticNetwork: members and their stress/capacity, plain sums; no generator means no limit.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.LevelAccessor;

public class KineticNetwork {

    private static final Map<LevelAccessor, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

    public final Long id;
    private final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    private final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();

    public KineticNetwork(Long id) {
        this.id = id;
    }

    public static KineticNetwork of(LevelAccessor level, Long id) {
        return NETWORKS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, KineticNetwork::new);
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be)) return;
        members.put(be, be.calculateStressApplied());
        float capacity = be.calculateAddedStressCapacity();
        if (capacity != 0) sources.put(be, capacity);
        sync();
    }

    public void remove(KineticBlockEntity be) {
        if (members.remove(be) == null) return;
        sources.remove(be);
        sync();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        sync();
    }

    public float calculateStress() {
        float stress = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : members.entrySet())
            stress += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return stress;
    }

    /** Capacity from registered generators; with none (speed set by a caller) the network is unlimited. */
    public float calculateCapacity() {
        // In Create a network with no generators has zero capacity, so any stress on it counts as
        // overstress.
        if (sources.isEmpty()) return Float.MAX_VALUE;
        float capacity = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : sources.entrySet())
            capacity += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return capacity;
    }

    public int getSize() {
        return members.size();
    }

    public void sync() {
        float stress = calculateStress();
        float capacity = calculateCapacity();
        for (KineticBlockEntity be : members.keySet()) be.updateFromNetwork(capacity, stress);
    }
}
