// Stand-in for Azimuth's BehaviourApplicators: extra behaviours registered per block entity type; create() makes them.
package com.cake.azimuth.registration;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BehaviourApplicators {
    private record Entry(Function<SmartBlockEntity, ? extends List<? extends BlockEntityBehaviour>> factory,
                         List<Supplier<? extends BlockEntityType<?>>> types) {
    }

    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private BehaviourApplicators() {
    }

    @SafeVarargs
    public static void registerForTypes(Function<SmartBlockEntity, ? extends List<? extends BlockEntityBehaviour>> factory,
                                        Supplier<? extends BlockEntityType<?>>... types) {
        ENTRIES.add(new Entry(factory, List.of(types)));
    }

    /** The behaviours registered for this block entity's type. */
    public static List<BlockEntityBehaviour> create(SmartBlockEntity be) {
        List<BlockEntityBehaviour> behaviours = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            for (Supplier<? extends BlockEntityType<?>> type : entry.types()) {
                if (type.get() == be.getType()) behaviours.addAll(entry.factory().apply(be));
            }
        }
        return behaviours;
    }
}
