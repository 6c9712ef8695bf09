package edn.lakeopossmc.simulatedhoses.fluids;

import edn.lakeopossmc.simulatedhoses.HoseEffects;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.EffectParticleModificationEvent;

/**
 * Gooped: being doused in plant food is nourishing. Every feed interval a
 * coated player is fed a little food and saturation. The price of the
 * nourishment is mobility: a coated entity moves slower.
 */
public class GoopedEffect extends MobEffect {
    public static final int COLOR = 0x5AC83C;

    /** ticks between feeds */
    private static final int FEED_INTERVAL = 80;
    /** food pips a single feed covers */
    private static final int FEED_NUTRITION = 1;
    /** saturation modifier of a single feed */
    private static final float FEED_SATURATION = 0.1f;
    /** movement speed multiplier: 10% slower */
    private static final double SLOWDOWN = -0.1;

    public GoopedEffect() {
        super(MobEffectCategory.BENEFICIAL, COLOR);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, SimulatedHosesMod.asResource("effect.gooped"), SLOWDOWN, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Every tick: the feed is timed in {@link #applyEffectTick}, since a refreshed coat resets the duration. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    /** A feed per interval of the entity's own ticks, faster with gooped II or more. */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Amplifier 0 gives 80 ticks, 1 gives 40 and 2 gives 20. Once the shift reaches 0 the
        // check below feeds every tick and avoids a modulo by zero. The tick count, unlike the
        // duration, keeps running while standing in plant food tops the coat up.
        int interval = FEED_INTERVAL >> amplifier;
        if (entity instanceof Player player && !player.level().isClientSide() && (interval <= 0 || player.tickCount % interval == 0)) {
            // Food is only changed on the server. Non-player entities get no food.
            player.getFoodData().eat(FEED_NUTRITION, FEED_SATURATION);
        }
        return true; // keep the effect ticking
    }

    /** Hides the floating particles of the gooped effect. */
    public static void noFloatingParticles(EffectParticleModificationEvent event) {
        // Only the gooped effect is hidden; other effects keep their particles.
        if (event.getEffect().is(HoseEffects.GOOPED)) event.setVisible(false);
    }
}
