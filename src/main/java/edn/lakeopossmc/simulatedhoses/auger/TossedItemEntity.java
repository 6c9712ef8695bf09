package edn.lakeopossmc.simulatedhoses.auger;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.api.equipment.potatoCannon.PotatoCannonProjectileType;

import edn.lakeopossmc.simulatedhoses.HoseEntityTypes;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An item entity thrown by an auger. While armed it can strike living entities like a potato cannon projectile,
 * and once it lands it may hatch.
 */
public class TossedItemEntity extends ItemEntity {

    /** Knockback used when the item is not a potato cannon projectile. */
    private static final float KNOCKBACK = 0.40F;

    /** Velocity factor after striking a target. */
    private static final double REBOUND = -0.10;

    /** Velocity factor after being blocked. */
    private static final double DEFLECTION = -0.50;

    /** Ticks during which the blocker cannot be hit again. */
    private static final int DEFLECT_IGNORE_TICKS = 10;

    /** Intercepts blend over this many ticks. */
    private static final int INTERCEPT_TICKS = 5;

    /** Set once the item touched ground, water or lava, or finished an intercept. */
    private boolean landed;

    /** Ticks of intercept blend so far; negative before the first intercept. */
    private int interceptTicks = -1;

    /** Id of the entity that last deflected this item; -1 when none. */
    private int deflectedBy = -1;

    private int deflectedUntil;

    /**
     * Fraction of full speed the item was thrown with; 0 when unarmed, in which case it deals no hits.
     */
    private float speedShare;

    public TossedItemEntity(final EntityType<? extends TossedItemEntity> type, final Level level) {
        super(type, level);
    }

    public TossedItemEntity(final Level level, final double x, final double y, final double z, final ItemStack stack) {
        this(HoseEntityTypes.TOSSED_ITEM.get(), level);
        setPos(x, y, z);
        setItem(stack);
        setYRot(random.nextFloat() * 360f);
    }

    /**
     * Arms the item with the given share of full speed.
     */
    public void arm(final float speedShare) {
        this.speedShare = speedShare;
    }

    @Override
    public void tick() {
        // Captured before moving so the hit sweep covers this tick's whole travel.
        final Vec3 from = position();
        super.tick();
        // touching ground, water or lava lands the item for good.
        if (onGround() || isInWater() || isInLava()) {
            // landed is only ever set, never cleared.
            this.landed = true;
        }

        // on landing an armed item may hatch, and is disarmed either way.
        if (this.landed || isRemoved()) {
            if (speedShare > 0 && !isRemoved() && level() instanceof ServerLevel level && FlingHits.hatch(level, getItem(), position())) {
                discard();
            }
            // Disarming here means the hatch attempt runs once per arming.
            speedShare = 0;
        }
        // Hits are only swept on the server and only while armed.
        if (speedShare > 0 && level() instanceof ServerLevel level) {
            checkForHit(level, from);
        }
    }

    /**
     * Disarms the item and returns a blend that rises smoothly from 0 to 1 over INTERCEPT_TICKS calls, after which the item counts as landed.
     */
    public float intercept() {
        this.speedShare = 0;
        // An item that landed without any intercept gets the full blend at once.
        if (this.interceptTicks < 0 && this.landed) return 1;
        if (this.interceptTicks < INTERCEPT_TICKS) this.interceptTicks++;
        if (this.interceptTicks >= INTERCEPT_TICKS) {
            this.landed = true;
            return 1;
        }
        // Successive calls give 0.104, 0.352, 0.648, 0.896, then 1 on the fifth, which also lands
        // the item.
        final float t = this.interceptTicks / (float) INTERCEPT_TICKS;
        return t * t * (3 - 2 * t);
    }

    public boolean isTumbling() {
        return !this.landed;
    }

    private void checkForHit(final ServerLevel level, final Vec3 from) {
        final Vec3 to = position();
        final EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                level,
                this,
                from,
                to,
                getBoundingBox().expandTowards(from.subtract(to))
                        .inflate(0.3),
                this::canHit);
        if (hit != null && hit.getEntity() instanceof LivingEntity target) {
            strike(level, target, hit);
        }
    }

    private boolean canHit(final Entity entity) {
        return entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator()
                && living.isPickable() && (entity.getId() != deflectedBy || tickCount >= deflectedUntil);
    }

    private void strike(final ServerLevel level, final LivingEntity target, final EntityHitResult hit) {
        final ItemStack stack = getItem();
        final Optional<Holder.Reference<PotatoCannonProjectileType>> holder = PotatoCannonProjectileType.getTypeForItem(level.registryAccess(), stack.getItem());
        final PotatoCannonProjectileType potato = holder != null && holder.isPresent() ? holder.get().value() : null;

        // a blocked hit deflects the item instead.
        final DamageSource source = level.damageSources().thrown(this, null);
        if (target.isDamageSourceBlocked(source)) {
            deflect(level, target, source, FlingHits.damage(stack, speedShare, potato));
            return;
        }

        // disarm before applying the hit.
        final float share = speedShare;
        speedShare = 0;
        final Vec3 motion = getDeltaMovement();

        // bounce back off the target.
        setDeltaMovement(motion.scale(REBOUND));
        // Flags the changed velocity to be sent to clients.
        hurtMarked = true;

        // Runs before preEntityHit so the particles and sound play even when the projectile type
        // takes over.
        pop(level, stack);

        // the projectile type may handle the hit entirely.
        if (potato != null && potato.preEntityHit(stack, hit)) return;

        final float damage = FlingHits.damage(stack, share, potato);
        final boolean hurt = damage > 0 && target.hurt(source, damage);
        // Example: the default 0.4 at a share of 0.5 gives 0.2, then 0.12 after the 0.6 factor.
        final float knockback = (potato != null ? potato.knockback() : KNOCKBACK) * share;
        final Vec3 push = new Vec3(motion.x, 0, motion.z);
        // Knockback needs a real hit and horizontal motion; a zero vector cannot be normalized.
        if (hurt && knockback > 0 && push.lengthSqr() > 1.0E-6) {
            final Vec3 along = push.normalize();
            // knockback pushes opposite to the given x and z, so negating sends the target along
            // the item's travel.
            target.knockback(knockback * 0.6, -along.x, -along.z);
        }

        final int used = FlingHits.applyEffects(stack, target);
        if (used > 0) {
            // An emptied stack removes the entity.
            stack.shrink(used);
            if (stack.isEmpty()) {
                discard();
                return;
            }
            setItem(stack);
        }
        if (FlingHits.hatch(level, stack, position())) {
            discard();
            return;
        }

        // A true result from onEntityHit consumes one item.
        if (potato != null && potato.onEntityHit(stack, hit)) {
            stack.shrink(1);
            if (stack.isEmpty()) discard();
            else setItem(stack);
        }
    }

    private void deflect(final ServerLevel level, final LivingEntity blocker, final DamageSource source, final float damage) {
        if (damage > 0) {
            blocker.hurt(source, damage);
        } else {
            level.playSound(null, blocker.getX(), blocker.getY(), blocker.getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                    1, 0.8F + level.random.nextFloat() * 0.4F);
        }

        // bounce back off the blocker.
        setDeltaMovement(getDeltaMovement().scale(DEFLECTION));
        hurtMarked = true;

        this.deflectedBy = blocker.getId();
        // E.g. a deflection at tick 100 lets that blocker be hit again from tick 110.
        this.deflectedUntil = tickCount + DEFLECT_IGNORE_TICKS;
    }

    /**
     * Item particles and Create's potato hit sound at the item's position.
     */
    private void pop(final ServerLevel level, final ItemStack stack) {
        final Vec3 at = position();
        // Eight particles of a single copy of the item.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
                at.x, at.y, at.z, 8, 0.1, 0.1, 0.1, 0.1);
        AllSoundEvents.POTATO_HIT.play(level, null, at, 1, 0.9F + level.random.nextFloat() * 0.2F);
    }
}
