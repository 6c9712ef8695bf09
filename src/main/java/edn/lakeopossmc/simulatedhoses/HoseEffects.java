/*
 * Registers the mod's single mob effect, gooped, under the simulatedhoses namespace. It uses a
 * deferred register that register attaches to the mod event bus.
 */
package edn.lakeopossmc.simulatedhoses;

import edn.lakeopossmc.simulatedhoses.fluids.GoopedEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(Registries.MOB_EFFECT, "simulatedhoses");

    /**
     * The holder resolves to a GoopedEffect only once the registry event has run, so code should
     * read it through the holder rather than caching it early.
     */
    public static final DeferredHolder<MobEffect, GoopedEffect> GOOPED =
        EFFECTS.register("gooped", GoopedEffect::new);

    public static void register(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }

    private HoseEffects() {
    }
}
