/*
 * Plays honey-block step sounds for entities in plant food. The sound is a squish broadcast at a
 * point, a client-only squish or a per-entity footstep. onEntityTick runs on the server for each
 * entity tick and keeps each entity's last in-fluid state in a weak map. Entering or leaving plays
 * a full squish. While an entity stays inside and moves, a quieter squish plays at random.
 */
package edn.lakeopossmc.simulatedhoses.fluids;

import edn.lakeopossmc.simulatedhoses.HoseFluids;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Plays a little squish when an entity wades into (or out of) plant food, a fainter one now and
 * then as it moves through it, and a step squish when it walks through it.
 */
public final class PlantFoodSounds {

    private PlantFoodSounds() {}

    private static final float VOLUME = 0.25F;
    private static final float MIN_PITCH = 0.6F;
    /**
     * Every squish and footstep picks a pitch in [0.6, 0.8).
     */
    private static final float PITCH_RANGE = 0.2F;

    private static final float STEP_VOLUME = 0.3F;

    private static final double MOVING_SPEED = 0.03D;
    /**
     * Chance per tick is speed × 0.6, capped at 1/6. A horizontal speed of 0.1 gives 0.06, and the
     * cap is reached at a speed of about 0.28.
     */
    private static final float WADE_CHANCE_PER_SPEED = 0.6F;
    private static final float MAX_WADE_CHANCE = 1 / 6F;

    /**
     * Weak keys let entities that are no longer referenced anywhere drop out without explicit
     * cleanup.
     */
    private static final Map<Entity, Boolean> WAS_IN =
            new WeakHashMap<>();

    /** One squish at a given point. */
    public static void squish(LevelAccessor level, @Nullable Player except, double x, double y, double z, float volume) {
        RandomSource random = level.getRandom();
        // The caller's volume is scaled by 0.25, so 1.0 plays at 0.25 and 0.7 at 0.175. A null
        // except plays it for every nearby player.
        level.playSound(except, BlockPos.containing(x, y, z), SoundEvents.HONEY_BLOCK_STEP, SoundSource.BLOCKS,
                VOLUME * volume, MIN_PITCH + random.nextFloat() * PITCH_RANGE);
    }

    /** Same squish, but played only locally on this client. */
    public static void squishLocal(Level level, Vec3 at, float volume) {
        RandomSource random = level.getRandom();
        level.playLocalSound(at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_STEP, SoundSource.BLOCKS,
                VOLUME * volume, MIN_PITCH + random.nextFloat() * PITCH_RANGE, false);
    }

    /** Walking through it plays a louder honey step. */
    public static void footstep(Entity entity) {
        RandomSource random = entity.level().getRandom();
        entity.playSound(SoundEvents.HONEY_BLOCK_STEP, STEP_VOLUME, MIN_PITCH + random.nextFloat() * PITCH_RANGE);
    }

    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        Level level = entity.level();
        // Sounds played on the server already reach clients, so client ticks are skipped.
        if (level.isClientSide() || entity.isSpectator()) return;

        boolean now = entity.isInFluidType(HoseFluids.PLANT_FOOD_TYPE.get());
        // The put or remove that records the new state also returns the previous one. Entering,
        // put returns null, so before is false. Leaving, remove returns TRUE, so before is true.
        // Either way the two differ and a squish plays.
        boolean before = now
                ? Boolean.TRUE.equals(WAS_IN.put(entity, Boolean.TRUE))
                : WAS_IN.remove(entity) != null;

        if (now != before) {
            squish(level, null, entity.getX(), entity.getY(), entity.getZ(), 1.0F);
            // Returning here stops a transition tick from also rolling a wading squish.
            return;
        }

        if (!now) return;

        double speed = entity.getDeltaMovement().horizontalDistance();
        // The speed check keeps near-still entities silent even though the scaled chance would be
        // tiny anyway.
        if (speed > MOVING_SPEED
                && level.random.nextFloat() < Math.min(MAX_WADE_CHANCE, (float) speed * WADE_CHANCE_PER_SPEED))
            squish(level, null, entity.getX(), entity.getY(), entity.getZ(), 0.7F);
    }
}
