// Stand-in for Create's AllFanProcessingTypes: splashing, blasting and haunting; their item results come from a plain recipe map.
package com.simibubi.create.content.kinetics.fan.processing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class AllFanProcessingTypes {

    public static final SplashingType SPLASHING = new SplashingType();
    public static final BlastingType BLASTING = new BlastingType();
    public static final HauntingType HAUNTING = new HauntingType();

    /** A processing type whose recipes (input item -> output per input item) are kept in a plain map. */
    public abstract static class RecipeMapType implements FanProcessingType {
        /**
         * This stub takes results only from this map, so canProcess is false for any item without
         * an entry; Create's types look up their processing recipes instead.
         */
        public final Map<Item, ItemStack> recipes = new HashMap<>();
        private final ParticleOptions particle;

        protected RecipeMapType(ParticleOptions particle) {
            this.particle = particle;
        }

        @Override
        public boolean canProcess(ItemStack stack, Level level) {
            return recipes.containsKey(stack.getItem());
        }

        @Override
        public @Nullable List<ItemStack> process(ItemStack stack, Level level) {
            ItemStack result = recipes.get(stack.getItem());
            if (result == null) return null;
            List<ItemStack> out = new ArrayList<>();
            int total = result.getCount() * stack.getCount();
            while (total > 0) {
                int count = Math.min(total, result.getMaxStackSize());
                out.add(result.copyWithCount(count));
                total -= count;
            }
            return out;
        }

        @Override
        public void spawnProcessingParticles(Level level, Vec3 pos) {
            if (level.random.nextInt(8) != 0) return;
            level.addParticle(particle, pos.x + (level.random.nextFloat() - .5f) * .5f, pos.y + .5f,
                    pos.z + (level.random.nextFloat() - .5f) * .5f, 0, 1 / 8f, 0);
        }
    }

    public static class SplashingType extends RecipeMapType {
        SplashingType() {
            super(ParticleTypes.SPLASH);
        }

        @Override
        public void affectEntity(Entity entity, Level level) {
            // This stub only puts out fire; Create's splashing also hurts water-sensitive mobs
            // such as endermen.
            entity.clearFire();
        }
    }

    public static class BlastingType extends RecipeMapType {
        BlastingType() {
            super(ParticleTypes.LARGE_SMOKE);
        }

        @Override
        public void affectEntity(Entity entity, Level level) {
            // This stub only ignites; Create's blasting also deals fan lava damage.
            if (!entity.fireImmune()) entity.igniteForSeconds(10);
        }
    }

    public static class HauntingType extends RecipeMapType {
        HauntingType() {
            super(ParticleTypes.SOUL);
        }

        @Override
        public void affectEntity(Entity entity, Level level) {
            if (!(entity instanceof LivingEntity living)) return;
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0));
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1));
        }
    }
}
