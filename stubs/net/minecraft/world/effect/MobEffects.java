// Stand-in for Minecraft's MobEffects: the vanilla effects this mod names, as plain instances.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * These are bare MobEffects that do nothing; in the game harm, poison and wither deal damage
     * and weakness lowers attack damage.
     */
    public static final Holder<MobEffect> HARM = plain(MobEffectCategory.HARMFUL, 0xA9656A);
    public static final Holder<MobEffect> CONFUSION = plain(MobEffectCategory.HARMFUL, 0x551D4A);
    public static final Holder<MobEffect> BLINDNESS = plain(MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final Holder<MobEffect> HUNGER = plain(MobEffectCategory.HARMFUL, 0x587653);
    public static final Holder<MobEffect> WEAKNESS = plain(MobEffectCategory.HARMFUL, 0x484D48);
    public static final Holder<MobEffect> POISON = plain(MobEffectCategory.HARMFUL, 0x87A363);
    public static final Holder<MobEffect> WITHER = plain(MobEffectCategory.HARMFUL, 0x736156);
    public static final Holder<MobEffect> GLOWING = plain(MobEffectCategory.NEUTRAL, 0x94A061);
    public static final Holder<MobEffect> LEVITATION = plain(MobEffectCategory.HARMFUL, 0xCEFFFF);
    public static final Holder<MobEffect> DARKNESS = plain(MobEffectCategory.HARMFUL, 0x292721);

    private MobEffects() {
    }

    private static Holder<MobEffect> plain(MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect(category, color));
    }
}
