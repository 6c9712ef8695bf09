package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.index.SimSoundEvents;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Magnetic-pairing core for a {@link PairablePort} block entity: two ports locate each other by
 * proximity, snap together only when facing each other, and are held under a fixed-constraint lock
 * while paired. One instance per block entity, owned by that block entity.
 *
 * <p>Two state machines live here. The <b>search</b> half (unpaired): every other tick an endpoint scans
 * for a free same-class port on another body within {@link #CAPTURE_RANGE} whose facing roughly opposes
 * its own, picks the closest, then pairs them.
 * The <b>lock</b> half (paired): the leader creates one fixed constraint anchored on each port's
 * face position ({@link PairablePort#getPairFacePosition()}) and eases it towards the target
 * orientation from {@link FluidQuickConnectBlockEntity#matingOrientation}. The pair pops when a port
 * retracts or the faces drift more than {@link #BREAK_DISTANCE} apart, and unpairs when an endpoint
 * is gone.
 *
 * <p>The partner is stored by block position and re-resolved every tick instead of holding
 * BlockEntity references, so the link survives chunk reloads.
 */
public final class PortPairing {

    // --- magnetic auto-pair tuning ---
    /** Face-to-face capture distance. */
    private static final double CAPTURE_RANGE = 0.5;
    /**
     * Facings must be within 40 degrees of exactly opposite: the search needs a dot product at or
     * below -cos(40°), about -0.766.
     */
    private static final double CAPTURE_COS = Math.cos(Math.toRadians(40));
    /** Breakaway distance, measured mating face to mating face. */
    private static final double BREAK_DISTANCE = 1.0;
    /**
     * While no constraint exists (after a reload, remap or unloaded partner), the faces may sit up
     * to 3.0 apart and still relock instead of popping.
     */
    private static final double RELOCK_DISTANCE = BREAK_DISTANCE * 3;
    /**
     * Game ticks a fresh lock takes to ease from its contact pose into the mated pose.
     */
    private static final int LOCK_TICKS = 6;
    /** Ticks an endpoint won't re-pair after its link pops, so it can't snap straight back together. */
    private static final int POP_COOLDOWN = 10;
    /** Consecutive ticks a pair may point at a missing endpoint before it unpairs (only
     * checked while the partner's chunk is loaded — unloaded chunks are never mistaken for absence). */
    private static final int PARTNER_GRACE = 100;

    /** Loaded ports per level, maintained by tick — the proximity index. */
    private static final Map<Level, Set<PairablePort>> LOADED = new WeakHashMap<>();
    /** Locks currently easing into place; {@link #physicsTick} eases every one the same physics tick. */
    private static final Set<PortPairing> SMOOTHING = Collections.newSetFromMap(new WeakHashMap<>());

    private final PairablePort owner;

    /**
     * Partner's block position; non-null means paired. A valid pair has each side's pairedPos
     * pointing at the other.
     */
    private @Nullable BlockPos pairedPos;
    /** Fixed constraint holding this endpoint to its partner. Only the leader of a pair creates one. */
    private @Nullable FixedConstraintHandle lock;
    /** The in-progress smooth snap into place, or null once the pair is fully locked. */
    private @Nullable LockSmoother lockSmoother;
    /**
     * Counts down only while unpaired; the search waits until it reaches zero.
     */
    private int cooldown;
    /**
     * Ticks the partner's loaded position has held no port; reset whenever the partner resolves.
     */
    private int missingTicks;
    /** The last partner this endpoint popped from; the search skips it until it has moved more than
     * {@link #BREAK_DISTANCE} away. Weak so it never pins unloaded block entities. */
    private @Nullable WeakReference<PairablePort> popped;

    public PortPairing(PairablePort owner) {
        this.owner = owner;
    }

    private SmartBlockEntity be() {
        return owner.pairingOwner();
    }

    private Level level() {
        return be().getLevel();
    }

    private BlockPos pos() {
        return be().getBlockPos();
    }

    //======= Accessors =======

    public boolean isPaired() {
        return pairedPos != null;
    }

    public @Nullable BlockPos getPairedPos() {
        return pairedPos;
    }

    /** The paired partner, or null if unpaired/unloaded — and null when the position no longer
     * holds a port of the same class pointing back at this one. */
    public @Nullable PairablePort getPaired() {
        Level level = level();
        if (pairedPos == null || level == null || !level.isLoaded(pairedPos)) return null;
        return level.getBlockEntity(pairedPos) instanceof PairablePort other
                && other.getClass() == owner.getClass() && pos().equals(other.getPairing().pairedPos) ? other : null;
    }

    private boolean isLeader() {
        // Exactly one of two different positions compares lower, so each pair has a single leader
        // that owns the lock and watches drift.
        return pairedPos != null && pos().compareTo(pairedPos) < 0;
    }

    /** This endpoint's face position in world space. */
    public Vector3d worldFacePosition() {
        Vec3 local = owner.getPairFacePosition();
        return Sable.HELPER.projectOutOfSubLevel(level(), new Vector3d(local.x, local.y, local.z));
    }

    //======= Main ticking =======

    public void tick() {
        Level level = level();
        // Re-registered every tick; the weak set lets entries vanish once their block entity is
        // collected.
        LOADED.computeIfAbsent(level, l -> Collections.newSetFromMap(new WeakHashMap<>())).add(owner);

        if (pairedPos != null) {
            validate();
        } else if (cooldown > 0) {
            cooldown--;
        } else if (!owner.isPortRetracted() && !owner.hasDockedConnector()
                && (level.getGameTime() + pos().hashCode()) % 2 == 0) {
            search();
        }

        // Ease a fresh lock in over LOCK_TICKS, then leave the final constraint in place.
        if (lockSmoother != null && ++lockSmoother.ticks >= LOCK_TICKS) {
            lockSmoother.step(this, 1);
            lockSmoother = null;
            SMOOTHING.remove(this);
        }
    }

    //======= Unpaired: magnetic search =======

    private void search() {
        Level level = level();
        // Ports on the same body never pair with each other.
        Object ownBody = Sable.HELPER.getContaining(be());
        Vector3d face = worldFacePosition();
        Vector3d facing = FluidQuickConnectBlockEntity.worldDirection(level, pos(), owner.getPortFacing());
        Set<PairablePort> loaded = LOADED.get(level);
        if (loaded == null) return;
        PairablePort best = null;
        // Starts at the capture range, so only candidates strictly closer than 0.5 qualify.
        double closest = CAPTURE_RANGE;
        // Iterates over a copy, so changes to the weak set cannot break the loop.
        for (PairablePort other : List.copyOf(loaded)) {
            SmartBlockEntity otherBe = other.pairingOwner();
            if (other == owner || other.getClass() != owner.getClass() || otherBe.isRemoved() || otherBe.getLevel() != level
                    || other.getPairing().pairedPos != null || other.isPortRetracted() || other.hasDockedConnector()
                    || Sable.HELPER.getContaining(otherBe) == ownBody) continue;
            double distance = other.getPairing().worldFacePosition().distance(face);
            // Checked before the range test so a far-away popped partner still gets cleared.
            if (popped != null && popped.get() == other) {
                // A popped partner is ignored until it has moved beyond the break distance.
                if (distance > BREAK_DISTANCE) popped = null;
                continue;
            }
            if (distance >= closest) continue;
            Vector3d partnerFacing = FluidQuickConnectBlockEntity.worldDirection(level, otherBe.getBlockPos(),
                    other.getPortFacing());
            // Rejects partners whose facing is more than 40 degrees from directly opposite.
            if (partnerFacing.dot(facing) > -CAPTURE_COS) continue;
            closest = distance;
            best = other;
        }
        if (best != null) pair(best);
    }

    /** Record the two-way link and have the leader create the lock. */
    private void pair(PairablePort other) {
        owner.beforePairChange();
        other.beforePairChange();
        // Both back-pointers must be set before the lock is made, because getPaired only returns a
        // partner that points back.
        pairedPos = other.pairingOwner().getBlockPos();
        other.getPairing().pairedPos = pos();
        missingTicks = 0;
        other.getPairing().missingTicks = 0;
        changed();
        other.getPairing().changed();
        owner.afterPairChange();
        other.afterPairChange();
        (isLeader() ? this : other.getPairing()).createLock(false);

        Level level = level();
        Vector3d at = worldFacePosition();
        level.playSound(null, at.x, at.y, at.z, SimSoundEvents.DOCKING_CONNECTOR_DOCKS.event(),
                SoundSource.BLOCKS, 0.8f, 1.2f + level.random.nextFloat() * 0.15f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.5f);
    }

    //======= Paired: locked, watched for popping =======

    private void validate() {
        PairablePort other = getPaired();
        if (other == null) {
            removeLock();
            // pairedPos is kept, so the link resumes once the chunk loads.
            if (!level().isLoaded(pairedPos)) return; // chunk pending — never judge an unloaded chunk
            // A missing partner gets a grace period before the link is dropped; a port that no longer
            // points back unpairs at once.
            if (!(level().getBlockEntity(pairedPos) instanceof PairablePort) && ++missingTicks < PARTNER_GRACE) return;
            // Only this side is cleared; there is no resolvable partner to update.
            unpair(null);
            return;
        }
        missingTicks = 0;

        // Both sides check retraction, so either end can pop the pair.
        if (owner.isPortRetracted() || other.isPortRetracted()) { pop(); return; }
        if (!isLeader()) return; // watching is the leader's job; this keeps the sides from double-popping

        double drift = other.getPairing().worldFacePosition().distance(worldFacePosition());
        // The lock is absent after a reload or remap, since only the position is persisted.
        if (lock == null && lockSmoother == null) {
            // No constraint: pop if too far apart, otherwise relock, instantly when already seated.
            if (drift > RELOCK_DISTANCE) { pop(); return; }
            // Faces closer than 0.05 skip the ease and lock in one step.
            createLock(drift < 0.05);
        } else if (lockSmoother == null && drift > BREAK_DISTANCE) {
            pop();
        }
    }

    public void pop() {
        PairablePort other = getPaired();
        unpair(other);
        cooldown = POP_COOLDOWN;
        if (other != null) {
            // Each side remembers the other so the search ignores it until they are more than
            // BREAK_DISTANCE apart.
            popped = new WeakReference<>(other);
            other.getPairing().popped = new WeakReference<>(owner);
            other.getPairing().cooldown = POP_COOLDOWN;
        }
        Level level = level();
        Vector3d at = worldFacePosition();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                SoundSource.BLOCKS, 1.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7f, 0.5f);
    }

    /** Tear the link down on this end and, if given, on the other end too. */
    private void unpair(@Nullable PairablePort other) {
        owner.beforePairChange();
        if (other != null) {
            other.beforePairChange();
            other.getPairing().removeLock();
            other.getPairing().pairedPos = null;
            other.getPairing().changed();
        }
        removeLock();
        pairedPos = null;
        missingTicks = 0;
        changed();
        owner.afterPairChange();
        if (other != null) other.afterPairChange();
    }

    private void changed() {
        be().setChanged();
        be().sendData();
    }

    //======= Lock =======

    private void createLock(boolean instant) {
        Level level = level();
        PairablePort other = getPaired();
        if (!(level instanceof ServerLevel) || other == null) return;

        // getContaining returns null for a port in the world, not on a body.
        ServerSubLevel ownBody = (ServerSubLevel) Sable.HELPER.getContaining(be());
        ServerSubLevel otherBody = (ServerSubLevel) Sable.HELPER.getContaining(other.pairingOwner());
        // Ports on the same body need no constraint.
        if (ownBody == otherBody) return;
        // Body A must be a sub-level; the world (no body) can only take the B side.
        boolean ownFirst = ownBody != null;
        // Since the bodies differ, at least one is a sub-level; A is always non-null.
        PairablePort a = ownFirst ? owner : other;
        PairablePort b = ownFirst ? other : owner;
        ServerSubLevel bodyA = ownFirst ? ownBody : otherBody;
        // B is null when port b is in the world, whether b is this endpoint or the partner.
        ServerSubLevel bodyB = ownFirst ? otherBody : null;
        Vec3 aLocal = a.getPairFacePosition();
        Vec3 bLocal = b.getPairFacePosition();
        Quaterniond aRotation = new Quaterniond(bodyA.logicalPose().orientation());
        Quaterniond bRotation = bodyB != null
                ? new Quaterniond(bodyB.logicalPose().orientation()) : new Quaterniond();

        Vector3d aWorld = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(aLocal.x, aLocal.y, aLocal.z));
        Vector3d bWorld = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(bLocal.x, bLocal.y, bLocal.z));
        // Offset and relative rotation are expressed in body B's frame.
        Vector3d initialOffset = aWorld.sub(bWorld, new Vector3d());
        bRotation.transformInverse(initialOffset);
        // Relative rotation conj(aRotation) * bRotation, held by the constraint at the start of
        // the ease.
        Quaterniond initialOrientation = new Quaterniond(bRotation)
                .premul(aRotation.conjugate(new Quaterniond()));
        Quaterniond targetOrientation = FluidQuickConnectBlockEntity.matingOrientation(
                initialOrientation, a.getPortFacing(), b.getPortFacing());

        // Drops any earlier smoother and constraint before the new one starts.
        removeLock();
        LockSmoother smoother = new LockSmoother(ownFirst, initialOffset, initialOrientation, targetOrientation);
        lockSmoother = smoother;
        // Progress 0 reproduces the current contact pose, so the bodies don't jump when the
        // constraint appears.
        smoother.step(this, instant ? 1 : 0);
        if (instant) lockSmoother = null; else SMOOTHING.add(this);
    }

    /** Eases the lock from the contact pose into the mated pose: the position offset shrinks with
     * {@code progress * progress} and the rotation finishes at twice that rate, both clamped to 1. */
    private static final class LockSmoother {
        private final boolean ownFirst;
        private final Vector3d initialOffset;
        private final Quaterniond initialOrientation, targetOrientation;
        private int ticks;

        private LockSmoother(boolean ownFirst, Vector3d initialOffset,
                             Quaterniond initialOrientation, Quaterniond targetOrientation) {
            this.ownFirst = ownFirst;
            this.initialOffset = initialOffset;
            this.initialOrientation = initialOrientation;
            this.targetOrientation = targetOrientation;
        }

        private void step(PortPairing pairing, double progress) {
            PairablePort other = pairing.getPaired();
            if (!(pairing.level() instanceof ServerLevel level) || other == null) return;
            PairablePort a = ownFirst ? pairing.owner : other;
            PairablePort b = ownFirst ? other : pairing.owner;
            ServerSubLevel bodyA = (ServerSubLevel) Sable.HELPER.getContaining(a.pairingOwner());
            ServerSubLevel bodyB = (ServerSubLevel) Sable.HELPER.getContaining(b.pairingOwner());
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (bodyA == null || bodyA == bodyB || container == null) return;

            // Example: progress 0.5 gives defaultTime 0.25 and rotationTime 0.5; rotation finishes
            // once progress reaches about 0.71.
            double defaultTime = Mth.clamp(progress * progress, 0, 1);
            double rotationTime = Mth.clamp(defaultTime * 2, 0, 1);
            Vec3 aPos = a.getPairFacePosition();
            Vec3 bPos = b.getPairFacePosition();
            Vector3d aAnchor = new Vector3d(aPos.x, aPos.y, aPos.z);
            // B's anchor carries (1 - t) of the initial offset: at t = 0 it matches the current
            // gap, at t = 1 the faces coincide.
            Vector3d bAnchor = new Vector3d(bPos.x, bPos.y, bPos.z).fma(1 - defaultTime, initialOffset);
            // Slerps into a new quaternion so the stored start and target stay unchanged across
            // steps.
            Quaterniond rotation = initialOrientation.slerp(targetOrientation, rotationTime, new Quaterniond());

            // Each step replaces the constraint rather than adjusting it.
            pairing.removeConstraint();
            pairing.lock = (FixedConstraintHandle) container.physicsSystem().getPipeline().addConstraint(
                    bodyA, bodyB, new FixedConstraintConfiguration(aAnchor, bAnchor, rotation));
        }
    }

    /** Called from the physics tick: advances every easing lock using the partial physics tick,
     * so the ease runs per physics tick rather than per game tick. */
    public static void physicsTick(SubLevelPhysicsSystem physicsSystem) {
        if (SMOOTHING.isEmpty()) return;
        double partial = physicsSystem.getPartialPhysicsTick();
        // Copied because steps and removals change SMOOTHING during the loop.
        for (PortPairing pairing : List.copyOf(SMOOTHING)) {
            LockSmoother smoother = pairing.lockSmoother;
            if (smoother == null || pairing.be().isRemoved()) { SMOOTHING.remove(pairing); continue; }
            // A physics system only steps locks in its own level.
            if (pairing.level() != physicsSystem.getLevel()) continue;
            // Example: ticks 3 and partial 0.5 give progress 3.5 / 6, about 0.58.
            smoother.step(pairing, (smoother.ticks + partial) / LOCK_TICKS);
        }
    }

    public void removeLock() {
        lockSmoother = null;
        SMOOTHING.remove(this);
        removeConstraint();
    }

    private void removeConstraint() {
        if (lock != null) {
            if (lock.isValid()) lock.remove();
            lock = null;
        }
    }

    //======= Persistence & lifecycle =======

    public void write(CompoundTag tag) {
        // Only the partner position is saved; validate rebuilds the lock after loading.
        if (pairedPos != null) tag.put("PairedWith", NbtUtils.writeBlockPos(pairedPos));
    }

    public void read(CompoundTag tag) {
        // A missing tag leaves the port unpaired.
        pairedPos = tag.contains("PairedWith") ? NbtUtils.readBlockPos(tag, "PairedWith").orElse(null) : null;
    }

    /** Called when our block entity is removed/unloads: drop the live constraint and the proximity entry. */
    public void invalidate() {
        removeLock();
        // level may be null if the block entity never joined a level.
        Set<PairablePort> loaded = level() != null ? LOADED.get(level()) : null;
        if (loaded != null) loaded.remove(owner);
    }

    /** Called when our host block is broken: drop the pair from both sides. */
    public void destroy() {
        PairablePort other = getPaired();
        if (other != null) {
            other.beforePairChange();
            other.getPairing().removeLock();
            other.getPairing().pairedPos = null;
            other.getPairing().changed();
            other.afterPairChange();
        }
        removeLock();
        // Unlike unpair, this side sends no update or change hooks.
        pairedPos = null;
    }

    /** Point the partner at this endpoint's new position after its host block moved, and drop the
     * current locks on both sides. */
    public void remap(BlockPos from, BlockPos to) {
        // Loose lookup because the partner still points at the old position, which getPaired would
        // reject.
        PairablePort other = getPairedLoose();
        if (other != null && Objects.equals(other.getPairing().pairedPos, from)) {
            other.getPairing().removeLock();
            // Stored as an immutable copy in case the given position is mutable.
            other.getPairing().pairedPos = to.immutable();
            other.getPairing().be().setChanged();
        }
        // The leader's validate recreates the lock from the new positions.
        removeLock();
    }

    /** The port at the paired position, whatever its class and whether or not it points back. */
    private @Nullable PairablePort getPairedLoose() {
        Level level = level();
        if (pairedPos == null || level == null || !level.isLoaded(pairedPos)) return null;
        return level.getBlockEntity(pairedPos) instanceof PairablePort other ? other : null;
    }
}
