// Stand-in for Minecraft's AreaEffectCloud: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private PotionContents potionContents = PotionContents.EMPTY;
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private ParticleOptions particle;
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setPotionContents(PotionContents potionContents) {
        this.potionContents = potionContents;
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }

    public void setParticle(ParticleOptions particle) {
        this.particle = particle;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * The game clamps the radius to 0 to 32; this stub stores it unchanged.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setRadiusOnUse(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    /** Shrinks by radiusPerTick once past the wait time; gone when too small or its duration is over. */
    @Override
    public void tick() {
        super.tick();
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        // Unlike the game, the cloud never applies its potion or effects to entities, so
        // radiusOnUse, owner and particle are only stored.
        if (tickCount > waitTime && radiusPerTick != 0.0F) {
            radius += radiusPerTick;
            if (radius < 0.5F) discard();
        }
    }
}
