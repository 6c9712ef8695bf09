package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.api.effect.OpenPipeEffectHandler;

import edn.lakeopossmc.simulatedhoses.compat.BurntExtinguishing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * World effects of the nozzle's fluid at its impact: Create's open pipe
 * effects, water's effects on entities and blocks, lava ignition, and
 * knockback of entities hit by the jet.
 */
public final class NozzleSprayEffects {
    /**
     * Splash radius around an impact point that hit no entity.
     */
    private static final double SPLASH = 0.6;
    /**
     * Ticks between the water effects on entities and dousing.
     */
    private static final int SLOW_EFFECT_INTERVAL = 5;
    /**
     * One-in chance per tick and block that water advances copper oxidation.
     */
    private static final int OXIDIZE_CHANCE = 200;
    /**
     * One-in chance per tick and block that a mud-convertible block turns to mud.
     */
    private static final int MUD_CHANCE = 60;
    /**
     * One-in chance per tick that a sponge gets wet.
     */
    private static final int SPONGE_CHANCE = 50;
    /**
     * One-in chance per tick that concrete powder sets.
     */
    private static final int CONCRETE_CHANCE = 30;
    /**
     * One-in chance per tick that touched lava cools to its rock.
     */
    private static final int LAVA_COOL_CHANCE = 20;
    /**
     * One-in chance per tick that lava ignites what it hits.
     */
    private static final int IGNITE_CHANCE = 8;

    private NozzleSprayEffects() {
    }

    /**
     * Applies the fluid's effects around the impact: the hit entity's box or a
     * splash around the impact point.
     */
    public static void apply(ServerLevel level, NozzleJet.Impact impact, FluidStack fluid) {
        if (fluid.isEmpty()) {
            return;
        }
        // An entity hit uses its box grown by 0.3 on each side. A block hit uses a 1.2-wide cube
        // centred on the impact point.
        AABB touched = impact.entity() != null
                ? impact.entity().getBoundingBox().inflate(0.3)
                : new AABB(impact.point(), impact.point()).inflate(SPLASH);
        // Fluids with a registered Create open pipe effect apply it to the touched area.
        OpenPipeEffectHandler effect = OpenPipeEffectHandler.REGISTRY.get(fluid.getFluid());
        if (effect != null) {
            // A copy is passed so the handler cannot change the caller's stack.
            effect.apply(level, touched, fluid.copy());
        }
        if (fluid.is(FluidTags.WATER)) {
            water(level, touched, impact.block());
        } else if (fluid.is(FluidTags.LAVA)) {
            lava(level, impact.block());
        }
    }

    /**
     * The pressure at or below which the jet pushes nothing.
     */
    private static final float PUSH_FROM = 0.4f;
    /**
     * The push strength at full pressure.
     */
    private static final double MAX_PUSH = 0.35;
    /**
     * A push that would take an entity above this speed is not applied.
     */
    private static final double MAX_PUSHED_SPEED = 1.1;

    /**
     * Pushes the hit entity, if pushable or a player, along the jet's travel
     * with a strength that ramps up with {@code pressure} and is reduced by
     * knockback resistance.
     */
    public static void push(NozzleJet.Impact impact, double pressure) {
        Entity entity = impact.entity();
        if (entity == null || pressure <= PUSH_FROM
                || (!entity.isPushable() && !(entity instanceof Player))) {
            return;
        }
        // Linear above the threshold: pressure 0.7 gives 0.35 × 0.3 / 0.6 = 0.175, and pressure
        // 1.0 gives the full 0.35.
        double f = MAX_PUSH * (pressure - PUSH_FROM) / (1.0 - PUSH_FROM);
        if (entity instanceof LivingEntity living) {
            // A knockback resistance of 1 or more brings the push to zero or below, and the check
            // below then skips it.
            f *= 1.0 - living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        }
        if (f <= 0.0) {
            return;
        }
        Vec3 push = impact.velocity().normalize().scale(f);
        Vec3 motion = entity.getDeltaMovement().add(push);
        // A push is dropped only if it would both exceed 1.1 and speed the entity up. A push that
        // slows an already fast entity still applies.
        if (motion.lengthSqr() > MAX_PUSHED_SPEED * MAX_PUSHED_SPEED
                && motion.lengthSqr() > entity.getDeltaMovement().lengthSqr()) {
            motion = entity.getDeltaMovement();
        }
        entity.setDeltaMovement(motion);
        entity.hasImpulse = true;
        // Marking the entity as hurt makes the server send the new motion to clients.
        entity.hurtMarked = true;
    }

    private static void water(ServerLevel level, AABB zone, @Nullable BlockHitResult where) {
        // Entity effects and dousing only run on the slow beat.
        boolean globalTick = level.getGameTime() % SLOW_EFFECT_INTERVAL == 0;
        if (globalTick) {
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, zone)) {
                if (living.isSensitiveToWater()) {
                    living.hurt(level.damageSources().drown(), 1.0F);
                }
                if (living instanceof Axolotl axolotl) {
                    axolotl.rehydrate();
                }
            }
            BurntExtinguishing.douse(level, zone, where);
        }
        RandomSource rand = level.random;
        // Entity impacts carry no block hit, so block effects only ever run on the splash cube of
        // a block hit.
        if (where == null) {
            return;
        }
        // The positions are copied and collected before any block changes, because the stream
        // reuses one mutable position.
        BlockPos.betweenClosedStream(zone).map(BlockPos::immutable).toList().forEach(cell -> {
            FluidState fluidState = level.getBlockState(cell).getFluidState();
            // The roll is made per lava cell. Source lava turns to obsidian and flowing lava to
            // cobblestone.
            if (fluidState.is(FluidTags.LAVA)) {
                // Water touching lava cools it to obsidian or cobblestone.
                if (rand.nextInt(LAVA_COOL_CHANCE) == 0) {
                    level.setBlockAndUpdate(cell, (fluidState.isSource()
                            ? Blocks.OBSIDIAN
                            : Blocks.COBBLESTONE)
                            .defaultBlockState());
                    level.levelEvent(1501, cell, 0);
                }
                // This returns from the lambda only, so the loop moves on to the next cell with no
                // other effect on this one.
                return;
            }
            BlockState state = level.getBlockState(cell);
            // Concrete powder sets into the block whose id is the powder's id
            // without "_powder"; an unregistered result is skipped.
            if (state.getBlock() instanceof ConcretePowderBlock) {
                ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if (key.getPath().endsWith("_powder")) {
                    ResourceLocation concrete = key.withPath(
                            key.getPath().substring(0, key.getPath().length() - "_powder".length()));
                    Block set = BuiltInRegistries.BLOCK.getOptional(concrete).orElse(null);
                    // The chance is rolled only when the matching block exists.
                    if (set != null && rand.nextInt(CONCRETE_CHANCE) == 0) {
                        level.setBlockAndUpdate(cell, set.defaultBlockState());
                    }
                }
            } else if (state.is(BlockTags.CONVERTABLE_TO_MUD)) {
                if (rand.nextInt(MUD_CHANCE) == 0) {
                    level.setBlockAndUpdate(cell, Blocks.MUD.defaultBlockState());
                    level.playSound(null, cell, SoundEvents.GENERIC_SPLASH,
                            SoundSource.BLOCKS, 0.5f, 1.0f);
                    level.sendParticles(ParticleTypes.SPLASH,
                            cell.getX() + 0.5, cell.getY() + 1.0, cell.getZ() + 0.5, 5, 0.3, 0.0, 0.3, 0.0);
                }
            } else if (state.is(Blocks.SPONGE)) {
                if (rand.nextInt(SPONGE_CHANCE) == 0) {
                    level.setBlockAndUpdate(cell, Blocks.WET_SPONGE.defaultBlockState());
                }
            } else if (state.getBlock() instanceof WeatheringCopper weathering) {
                // Water advances a copper block's oxidation by one stage.
                if (rand.nextInt(OXIDIZE_CHANCE) == 0) {
                    weathering.getNext(state).ifPresent(next -> level.setBlockAndUpdate(cell, next));
                }
            }
        });
    }

    private static void lava(ServerLevel level, @Nullable BlockHitResult where) {
        if (where != null) {
            RandomSource rand = level.random;
            // The 1-in-8 roll comes first. Lava also does nothing when the doFireTick game rule is
            // off.
            if (rand.nextInt(IGNITE_CHANCE) != 0
                    || !level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)) {
                return;
            }
            BlockPos hitPos = where.getBlockPos();
            BlockState target = level.getBlockState(hitPos);
            if (CampfireBlock.canLight(target)
                    || CandleBlock.canLight(target)
                    || CandleCakeBlock.canLight(target)) {
                // Light the campfire, candle or candle cake in place.
                level.setBlockAndUpdate(hitPos, target.setValue(BlockStateProperties.LIT, true));
                level.playSound(null, hitPos, SoundEvents.FIRECHARGE_USE,
                        SoundSource.BLOCKS, 0.6F, 1.2F);
            } else {
                // Place fire in front of the hit face if that cell is free.
                Direction hitFace = where.getDirection();
                BlockPos firePos = hitPos.relative(hitFace);
                // Fire goes only into an air cell in front of the hit face, never over an existing
                // block.
                if (level.getBlockState(firePos).isAir()
                        && BaseFireBlock.canBePlacedAt(level, firePos, hitFace)) {
                    level.setBlockAndUpdate(firePos,
                            BaseFireBlock.getState(level, firePos));
                }
            }
        }
    }
}
