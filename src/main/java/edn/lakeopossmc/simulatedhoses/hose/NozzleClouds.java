/*
 * Converts lingering potion or dragon's breath spray into area effect clouds where the jet lands.
 * apply classifies the fluid with kindOf, adds flow to the Progress the caller owns, and spawns
 * only when the bank is full, the cooldown has passed, and hasFreshCloud finds no cloud with
 * radius 2 or more within range. A spawn spends the bank and records the game time. Returning null
 * from kindOf clears the bank.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.fluids.potion.PotionFluid;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** 喷口喷出滞留药水或龙息时在命中处生成药水云：每攒满 250 mB 一团，间隔至少 20 刻；其他液体不生成并清空积攒。 */
public final class NozzleClouds {

    private static final int FLUID_PER_CLOUD = 250;
    private static final int CLOUD_COOLDOWN = 20;
    /** 查找附近已有云的范围；范围内已有足够大的云时不再生成。 */
    private static final double NEARBY_CLOUD_RANGE = 2.5;
    private static final float FRESH_CLOUD_RADIUS = 2.0F;

    private static final TagKey<Fluid> DRAGON_BREATH = FluidTags.create(ResourceLocation.fromNamespaceAndPath("c", "dragon_breath"));

    /**
     * Kept by the caller between calls; lastCloud = -1 means no cloud has been spawned yet, so the
     * first cloud skips the cooldown.
     */
    public static final class Progress {
        private int banked;
        private long lastCloud = -1;
    }

    public static void apply(final ServerLevel level, final NozzleJet.Impact impact, final FluidStack fluid, final int flow, @Nullable final Entity owner, final Progress progress) {
        final CloudKind kind = kindOf(fluid);
        if (kind == null) {
            progress.banked = 0;
            return;
        }
        // The bank is capped at 250: 200 mB followed by 100 mB gives 250, and the extra 50 mB is
        // dropped.
        progress.banked = Math.min(progress.banked + flow, FLUID_PER_CLOUD);
        if (progress.banked < FLUID_PER_CLOUD) return;
        if (progress.lastCloud >= 0 && level.getGameTime() - progress.lastCloud < CLOUD_COOLDOWN) return;
        // An entity hit places the cloud at the entity's position, not at the impact point.
        final Vec3 at = impact.entity() != null ? impact.entity().position() : impact.point();
        if (hasFreshCloud(level, at)) return;

        final AreaEffectCloud cloud = new AreaEffectCloud(level, at.x, at.y, at.z);
        if (owner instanceof LivingEntity living) {
            cloud.setOwner(living);
        }
        if (kind == CloudKind.LINGERING) {
            cloud.setRadius(3.0F);
            cloud.setRadiusOnUse(-0.5F);
            cloud.setWaitTime(10);
            // The radius shrinks at radius / duration per tick, so it reaches zero at the end of
            // the cloud's duration, which is not set here.
            cloud.setRadiusPerTick(-cloud.getRadius() / cloud.getDuration());
            cloud.setPotionContents(fluid.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
        } else {
            cloud.setParticle(ParticleTypes.DRAGON_BREATH);
            cloud.setRadius(3.0F);
            cloud.setDuration(600);
            // The radius grows from 3 to 7 over 600 ticks, which is 4/600 per tick.
            cloud.setRadiusPerTick((7.0F - cloud.getRadius()) / cloud.getDuration());
            cloud.addEffect(new MobEffectInstance(MobEffects.HARM, 1, 1));
        }
        level.addFreshEntity(cloud);
        // Because the bank is capped at 250, this always resets it to 0.
        progress.banked -= FLUID_PER_CLOUD;
        progress.lastCloud = level.getGameTime();
    }

    /** 云的种类：滞留药水云或龙息云。 */
    private enum CloudKind {
        LINGERING,
        DRAGON_BREATH
    }

    @Nullable
    private static CloudKind kindOf(final FluidStack fluid) {
        if (fluid.getFluid() instanceof PotionFluid
            && fluid.getOrDefault(AllDataComponents.POTION_FLUID_BOTTLE_TYPE, PotionFluid.BottleType.REGULAR) == PotionFluid.BottleType.LINGERING
            && fluid.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).hasEffects()) {
            return CloudKind.LINGERING;
        }
        final ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid.getFluid());
        final String path = id.getPath();
        // A match on the tag or on either path substring counts as dragon's breath.
        return fluid.is(DRAGON_BREATH) || path.contains("dragon_breath") || path.contains("dragons_breath") ? CloudKind.DRAGON_BREATH : null;
    }

    private static boolean hasFreshCloud(final ServerLevel level, final Vec3 at) {
        // The search box reaches 2.5 blocks from the point along each axis.
        final AABB area = new AABB(at, at).inflate(NEARBY_CLOUD_RANGE);
        return !level.getEntitiesOfClass(AreaEffectCloud.class, area, cloud -> cloud.getRadius() >= FRESH_CLOUD_RADIUS).isEmpty();
    }

    private NozzleClouds() {
    }

}
