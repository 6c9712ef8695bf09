// Stand-in for Minecraft's Entity: only the members this mod calls (plain motion, no collision physics).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected final UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private RemovalReason removalReason;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = getMaxAirSupply();
    private Entity vehicle;
    private Pose pose = Pose.STANDING;
    private CompoundTag persistentData;
    public int tickCount;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public double xo;
    public double yo;
    public double zo;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // Position and motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double heightScale) {
        return position.y + getBbHeight() * heightScale;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /**
     * Size and eye height come from the type alone, not from pose or scale as in the game.
     */
    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // The partial tick is ignored; the game interpolates the eye position with it.
        return getEyePosition();
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }

    /** Ray-traces the level along the look vector, from the eye, up to the given distance. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The unit look vector from pitch and yaw, in degrees. */
    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored; the game interpolates pitch and yaw with it.
        double pitch = xRot * (Math.PI / 180.0);
        double yaw = -yRot * (Math.PI / 180.0);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    /** Moves by the given offset; landing on a non-air, non-fluid block stops the fall. */
    public void move(Vec3 motion) {
        Vec3 next = position.add(motion);
        BlockPos below = BlockPos.containing(next.x, next.y, next.z);
        if (motion.y <= 0 && isSolid(below)) {
            next = new Vec3(next.x, below.getY() + 1.0, next.z);
            onGround = true;
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        } else {
            onGround = motion.y <= 0 && isSolid(BlockPos.containing(next.x, next.y - 1.0E-3, next.z));
        }
        setPos(next);
    }

    private boolean isSolid(BlockPos pos) {
        return !level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty();
    }

    // Lifecycle

    public void tick() {
        baseTick();
    }

    /**
     * Here a burning entity takes no damage and lava is not checked, unlike the game's baseTick.
     */
    public void baseTick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (isInWaterRainOrBubble()) remainingFireTicks = 0;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /**
     * Only the reason is recorded; the game also ends riding and removes the entity from its
     * level.
     */
    public void remove(RemovalReason reason) {
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public Pose getPose() {
        return pose;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public void stopRiding() {
        this.vehicle = null;
    }

    // Fluids, fire and freezing

    public boolean isInWater() {
        // Only the fluid in the entity's own block is read, not the whole bounding box the game
        // checks.
        FluidState fluid = level.getFluidState(blockPosition());
        return fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.FLOWING_WATER;
    }

    public boolean isInLava() {
        FluidState fluid = level.getFluidState(blockPosition());
        return fluid.getType() == Fluids.LAVA || fluid.getType() == Fluids.FLOWING_LAVA;
    }

    public boolean isInWaterRainOrBubble() {
        // Rain and bubble columns do not count here, only water at the entity's block.
        return isInWater();
    }

    public boolean isInFluidType(FluidType fluidType) {
        FluidState fluid = level.getFluidState(blockPosition());
        return !fluid.isEmpty() && fluid.getType().getFluidType() == fluidType;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Math.round(seconds * 20));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    /**
     * Unlike the game, a fire-immune entity still reports burning while fire ticks remain.
     */
    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    /**
     * Always true here; the game returns false for entity types in the freeze-immune tag.
     */
    public boolean canFreeze() {
        return true;
    }

    // Misc

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * No silence check is made; the game plays nothing for a silent entity.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " @ " + position + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
