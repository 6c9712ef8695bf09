// Stand-in for NeoForge's EffectParticleModificationEvent: lets listeners hide an effect's particles.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's living-entity event, carries no entity or particle options, only visibility.
 */
public class EffectParticleModificationEvent extends Event {
    private final MobEffectInstance effect;
    private boolean isVisible;

    public EffectParticleModificationEvent(MobEffectInstance effect) {
        this.effect = effect;
        this.isVisible = effect.isVisible();
    }

    public MobEffectInstance getEffect() {
        return effect;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }
}
