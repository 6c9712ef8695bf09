/*
 * Registers three sound events under simulatedhoses and attaches them to the mod bus with
 * register(IEventBus); the private register(String) overload builds each holder.
 */
package edn.lakeopossmc.simulatedhoses;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseSoundEvents {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "simulatedhoses");

    public static final DeferredHolder<SoundEvent, SoundEvent> FUNNEL_GULP = register("funnel_gulp");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNNEL_GULP_MUFFLED = register("funnel_gulp_muffled");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNNEL_CLOG = register("funnel_clog");

    private HoseSoundEvents() {
    }

    /**
     * The same name serves as the registry id and, under the simulatedhoses namespace, as the
     * sound's location. A variable-range event's hearing distance scales with the volume it is
     * played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () ->
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("simulatedhoses", name)));
    }

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
