/*
 * Registers the tossed item entity type under the simulatedhoses namespace. It uses a deferred
 * register that register attaches to the mod event bus.
 */
package edn.lakeopossmc.simulatedhoses;

import edn.lakeopossmc.simulatedhoses.auger.TossedItemEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseEntityTypes {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "simulatedhoses");

    /**
     * Makes a 0.25-block cube with eye height 0.2125 in the MISC category. Clients within 6 chunks
     * track it, and the server sends position updates every 20 ticks, about once a second at the
     * normal tick rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TossedItemEntity>> TOSSED_ITEM =
        ENTITY_TYPES.register("tossed_item", () -> EntityType.Builder
            .<TossedItemEntity>of(TossedItemEntity::new, MobCategory.MISC)
            .sized(0.25f, 0.25f)
            .eyeHeight(0.2125f)
            .clientTrackingRange(6)
            .updateInterval(20)
            .build("tossed_item"));

    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }

    private HoseEntityTypes() {
    }
}
