package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.index.SimSoundEvents;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Lets a directional endpoint capture and hold the flange of a flexible-auger
 * connector: coupling, the physics lock between sub-levels, popping the
 * connector out again, and the client-side port animation.
 *
 * <p>The owner supplies a facing supplier, a retracted predicate, and the
 * port geometry (where the connector's flange comes to rest).
 */
public final class ConnectorDocking {
    /** Capture radius (blocks): connector flange to owner port. */
    private static final double CAPTURE_RANGE = 0.5;
    /** Within the owner's own sub-level, only flanges this close to the port are captured. */
    private static final double RIGID_RANGE = 0.20;
    /** A coupled flange facing less opposite to the port than this is popped. */
    private static final double STILL_FACING_COS = 0.5; // 60°
    /** Capture-direction cone. */
    private static final double CAPTURE_COS = Math.cos(Math.toRadians(40.0));
    /** Flange-to-port distance at which a held coupling breaks. */
    private static final double BREAK_DISTANCE = 1.0;
    /** Beyond this distance no new lock is formed and the connector is popped. */
    private static final double RELOCK_DISTANCE = 3.0;
    /** Ticks over which a new lock is blended into the mating pose. */
    private static final int LOCK_TICKS = 6;
    /** Ticks after a pop before searching again. */
    private static final int POP_COOLDOWN = 10;
    /** Ticks a missing, loaded connector is waited for before the coupling is dropped. */
    public static final int PARTNER_GRACE = 100;
    /** Block events: pop (param 1 when pulled out, 0 otherwise) and strain feed. */
    public static final int EVENT_POP = 1;
    public static final int EVENT_STRAIN = 2;
    /** Visual-only pull travel, in sixteenths of a block. */
    private static final float MAX_PULL_STRETCH = 2.5F;
    /** Winch creak played when pull strain starts. */
    private static final float CREAK_VOLUME = 0.8F;
    private static final float CREAK_PITCH = 1.4F;

    /** Dockings whose lock is still being blended, advanced from the physics tick. */
    private static final Set<ConnectorDocking> SMOOTHING = Collections.newSetFromMap(new WeakHashMap<>());

    private final SmartBlockEntity owner;
    private final Supplier<Direction> facing;
    private final BooleanSupplier retracted;
    private final double portSurface;

    // --- coupling state ---
    @Nullable private BlockPos coupledPos;
    @Nullable private FixedConstraintHandle lock;
    @Nullable private LockSmoother lockSmoother;
    private int cooldown;
    /** Suppresses the capture search while true. */
    private BooleanSupplier searchBlocked = () -> false;
    /** Ticks the coupled connector has been missing. */
    private int missingTicks;
    /** The flange just pulled out — must exceed {@link #BREAK_DISTANCE} before
     *  it may latch again. */
    @Nullable private WeakReference<FlexibleAugerConnectorBlockEntity> popped;
    /** Pull strain and the game time it was last reported. */
    private int pullStrain;
    private long pullStrainTick;
    private boolean pullCreaked;
    /** Smooths the lock's formation: the relative pose the lock was formed at,
     *  blended to the mating pose over a few ticks. */
    private static final class LockSmoother {
        private final BlockPos connectorPos;
        private final boolean connectorFirst;
        private final Vector3d initialOffset;

        private final Quaterniond initialOrientation;
        private final Quaterniond targetOrientation;
        private int ticks;

        private LockSmoother(BlockPos connectorPos, boolean connectorFirst, Vector3d initialOffset,
            Quaterniond initialOrientation, Quaterniond targetOrientation) {
            this.connectorPos = connectorPos;
            this.connectorFirst = connectorFirst;
            this.initialOffset = initialOffset;
            this.initialOrientation = initialOrientation;
            this.targetOrientation = targetOrientation;
        }

        private void step(ConnectorDocking docking, double progress) {
            if (docking.level() instanceof ServerLevel level
                    && level.getBlockEntity(connectorPos) instanceof FlexibleAugerConnectorBlockEntity connector) {
                ServerSubLevel connectorSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(connector);
                ServerSubLevel ownSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(docking.owner);
                ServerSubLevel subLevelA = connectorFirst ? connectorSubLevel : ownSubLevel;
                ServerSubLevel subLevelB = connectorFirst ? ownSubLevel : connectorSubLevel;
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                // There is no constraint to form without a first sub-level, when both sides share
                // one sub-level, or when the level has no container.
                if (subLevelA == null || subLevelA == subLevelB || container == null)
                    return;

                // Squaring the progress eases the blend in. For example, progress 0.5 gives lerp
                // 0.25.
                double lerp = progress * progress;
                lerp = net.minecraft.util.Mth.clamp(lerp, 0, 1);
                // Rotation moves at twice the rate and is fully at the target once lerp reaches
                // 0.5, about progress 0.71. The offset still has half its travel left at that
                // point.
                double rotationLerp = net.minecraft.util.Mth.clamp(lerp * 2.0, 0.0, 1.0);
                Vec3 localA = connectorFirst ? connector.getFlangePosition() : docking.getPortPosition();
                Vec3 localB = connectorFirst ? docking.getPortPosition() : connector.getFlangePosition();
                Vector3d anchorA = new Vector3d(localA.x, localA.y, localA.z);
                // At lerp 0 the extra offset keeps the pose the lock was formed at. At lerp 1 it
                // has shrunk to zero, so the flange sits exactly on the port.
                Vector3d anchorB = new Vector3d(localB.x, localB.y, localB.z)
                        .fma(1.0 - lerp, initialOffset);
                Quaterniond orientation = initialOrientation.slerp(targetOrientation, rotationLerp,
                        new Quaterniond());
                // Each step replaces the constraint, so the previous one is removed first and at
                // most one exists at a time.
                docking.removeConstraint();
                docking.lock = (FixedConstraintHandle) container.physicsSystem().getPipeline()
                        .addConstraint(subLevelA, subLevelB, new FixedConstraintConfiguration(anchorA, anchorB, orientation));
            }
        }
    }

    /** Retract travel of the extender and the port, visual only. */
    private final float extenderRetract;
    private final float portRetract;
    // --- animation state (client render only) ---
    private float extender;
    private float extenderPrevious;
    private float port;
    private float portPrevious;
    private float wobble;
    private float wobblePrevious;
    private float wobbleVelocity;
    private float stretch;
    private float stretchPrevious;
    private float stretchTarget;
    private float seat;
    private float seatPrevious;
    private float portSeat;
    private float portSeatPrevious;
    private boolean animationStarted;

    public ConnectorDocking(SmartBlockEntity owner, Supplier<Direction> facing, BooleanSupplier retracted,
            double portSurface, float extenderRetract, float portRetract) {
        this.owner = owner;
        this.facing = facing;
        this.retracted = retracted;
        this.portSurface = portSurface;
        this.extenderRetract = extenderRetract;
        this.portRetract = portRetract;
    }

    private Level level() {
        return owner.getLevel();
    }

    private BlockPos pos() {
        return owner.getBlockPos();
    }

    public void tick() {
        Level level = level();
        if (level.isClientSide) {
            tickAnimation();
            return;
        }
        // Strain that has not been reported for more than 2 game ticks counts as stopped.
        if (pullStrain > 0 && level.getGameTime() - pullStrainTick > 2) {
            setPullStrain(0, 1);
        }
        if (coupledPos != null) {
            validateCoupling();
        } else if (cooldown > 0) {
            cooldown--;
        } else if (!retracted.getAsBoolean() && !searchBlocked.getAsBoolean() && (level.getGameTime() + pos().hashCode()) % 2 == 0) {
            searchForConnector();
        }
        // After LOCK_TICKS server ticks the blend is finished at full progress, and the physics
        // tick stops advancing it.
        if (lockSmoother != null && ++lockSmoother.ticks >= LOCK_TICKS) {
            lockSmoother.step(this, 1.0);
            lockSmoother = null;
            SMOOTHING.remove(this);
        }
    }

    private void searchForConnector() {
        searchAmong(FlexibleAugerConnectorBlockEntity.loaded(level()));
    }

    /** Installed by the owner to suppress the capture search. */
    public void setSearchBlocked(BooleanSupplier blocked) {
        searchBlocked = blocked;
    }

    /** Offers a single connector for capture, outside the regular search. */
    public void offer(FlexibleAugerConnectorBlockEntity connector) {
        // Unlike the tick search, this ignores the pop cooldown and the tick parity.
        if (coupledPos == null && !retracted.getAsBoolean() && !searchBlocked.getAsBoolean())
            searchAmong(List.of(connector));
    }

    private void searchAmong(Iterable<FlexibleAugerConnectorBlockEntity> candidates) {
        Level level = level();
        SubLevel ownSubLevel = Sable.HELPER.getContaining(owner);
        Vector3d port = worldPortPosition();
        Vector3d facing = FluidQuickConnectBlockEntity.worldDirection(level, pos(), this.facing.get());
        FlexibleAugerConnectorBlockEntity best = null;
        // Starting at CAPTURE_RANGE means only flanges strictly closer than 0.5 blocks qualify,
        // and the nearest one wins.
        double closest = CAPTURE_RANGE;
        for (FlexibleAugerConnectorBlockEntity candidate : candidates) {
            if (candidate.isRemoved() || candidate.isHeld() || candidate.hasAttachment())
                continue;
            double distance = candidate.worldFlangePosition().distance(port);
            // Within the owner's own sub-level only a flange already in the port is captured.
            if (Sable.HELPER.getContaining(candidate) == ownSubLevel && distance > RIGID_RANGE)
                continue;
            // A connector pulled out is skipped until its flange is more than BREAK_DISTANCE away,
            // which keeps it from latching again straight away.
            if (popped != null && popped.get() == candidate) {
                if (distance > BREAK_DISTANCE)
                    popped = null;
                continue;
            }
            if (distance >= closest)
                continue;
            Vector3d flange = FluidQuickConnectBlockEntity.worldDirection(level, candidate.getBlockPos(),
                candidate.getFlangeDirection());
            // The flange must point against the port within the 40° cone. That requires a dot
            // product of at most about -0.766.
            if (flange.dot(facing) > -CAPTURE_COS)
                continue;
            closest = distance;
            best = candidate;
        }
        if (best != null)
            couple(best);
    }

    private void couple(FlexibleAugerConnectorBlockEntity connector) {
        // The dock pointer is set before the lock is formed, because getCoupledConnector only
        // returns a connector whose pointer names this endpoint.
        coupledPos = connector.getBlockPos();
        connector.setDockPos(pos());
        connector.sendData();
        createLock(connector, false);
        owner.setChanged();
        owner.sendData();
        // Kinetic links are rebuilt only after both sides agree on the coupling.
        KineticLinks.relink(level(), pos(), connector.getBlockPos());
        Level level = level();
        Vector3d at = worldPortPosition();
        level.playSound(null, at.x, at.y, at.z, SimSoundEvents.DOCKING_CONNECTOR_DOCKS.event(), SoundSource.BLOCKS,
            0.8F, 1.5F + level.random.nextFloat() * 0.15F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.7F);
    }

    /** Whether the coupled connector is currently held, by a lock or rigidly. */
    public boolean isHolding() {
        dropDeadLock();
        // A lock still blending counts as holding even though its final constraint is not yet in
        // place.
        return lock != null || lockSmoother != null || isRigid(getCoupledConnector());
    }

    /** Rigid when the connector shares the owner's sub-level (or both have none). */
    private boolean isRigid(@Nullable FlexibleAugerConnectorBlockEntity connector) {
        return connector != null && Sable.HELPER.getContaining(connector) == Sable.HELPER.getContaining(owner);
    }

    private void validateCoupling() {
        FlexibleAugerConnectorBlockEntity connector = getCoupledConnector();
        if (connector == null) {
            // A loaded, undocked connector at the coupled position means the
            // coupling is stale: drop it and search again.
            removeLock();
            // A connector that is loaded but names no dock cannot be ours any more. Unlike the
            // other cases, this one drops the coupling without waiting out the grace period.
            if (level().isLoaded(coupledPos)
                    && level().getBlockEntity(coupledPos) instanceof FlexibleAugerConnectorBlockEntity replacement
                    && replacement.getDockPos() == null) {
                clearCoupling(null);
                if (!retracted.getAsBoolean())
                    searchForConnector();
                return;
            }
            // While the coupled position is unloaded the grace counter does not advance, so the
            // coupling survives for as long as the chunk stays unloaded.
            if (retracted.getAsBoolean() || (level().isLoaded(coupledPos) && ++missingTicks >= PARTNER_GRACE)) {
                clearCoupling(null);
            }
            return;
        }
        missingTicks = 0;
        if (retracted.getAsBoolean()) {
            pop(false);
            return;
        }
        // Pop when the flange no longer faces the port.
        if (FluidQuickConnectBlockEntity.worldDirection(level(), connector.getBlockPos(), connector.getFlangeDirection())
                .dot(FluidQuickConnectBlockEntity.worldDirection(level(), pos(), facing.get())) > -STILL_FACING_COS) {
            pop(false);
            return;
        }
        dropDeadLock();
        if (isRigid(connector)) {
            // Within one sub-level the flange moves rigidly with the port, and only its distance
            // is checked.
            removeLock(); // same sub-level: no constraint needed
            if (connector.worldFlangePosition().distance(worldPortPosition()) > BREAK_DISTANCE)
                pop(false);
            return;
        }
        if (lock != null || lockSmoother != null) {
            // The break distance is not checked while blending, because the flange is still being
            // drawn toward the port.
            if (lockSmoother == null && connector.worldFlangePosition().distance(worldPortPosition()) > BREAK_DISTANCE)
                pop(true);
            return;
        }
        // No lock yet: pop when too far, otherwise form one (instantly when already flush).
        double relockDistance = connector.worldFlangePosition().distance(worldPortPosition());
        if (relockDistance > RELOCK_DISTANCE) {
            pop(true);
            return;
        }
        // A flange already within 0.05 blocks is locked at the mating pose without blending.
        createLock(connector, relockDistance < 0.05);
    }

    /**
     * Drops the coupling with a pop sound and client animation.
     * {@code pulled}: the connector was dragged out, so it may not latch again
     * until it has moved away from the port.
     */
    public void pop(boolean pulled) {
        pullStrain = 0;
        stopCreak();
        FlexibleAugerConnectorBlockEntity connector = getCoupledConnector();
        clearCoupling(connector);
        cooldown = POP_COOLDOWN;
        // A flange is only remembered for the latch-again check after a pull. A plain pop only
        // waits out the cooldown.
        popped = pulled && connector != null ? new WeakReference<>(connector) : null;
        Level level = level();
        Vector3d at = worldPortPosition();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 1.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7F, 0.5F);
        // Clients use the param to choose the larger pulled-out wobble.
        level.blockEvent(pos(), owner.getBlockState().getBlock(), EVENT_POP, pulled ? 1 : 0);
    }

    /** Break the coupling without selecting a client pop animation. */
    private void clearCoupling(@Nullable FlexibleAugerConnectorBlockEntity connector) {
        BlockPos was = coupledPos;
        missingTicks = 0;
        // Kinetic links are told before the coupling is cleared and rebuilt afterwards, both times
        // with the old position.
        KineticLinks.beforeUnlink(level(), pos(), was);
        removeLock();
        coupledPos = null;
        // The connector's pointer is only cleared when it still names this endpoint. If it has
        // since docked elsewhere, that coupling is left untouched.
        if (connector != null && Objects.equals(connector.getDockPos(), pos())) {
            connector.setDockPos(null);
            connector.sendData();
        }
        owner.setChanged();
        owner.sendData();
        KineticLinks.relink(level(), pos(), was);
    }

    /** The coupled connector, if loaded and its dock pointer still names this endpoint. */
    @Nullable
    public FlexibleAugerConnectorBlockEntity getCoupledConnector() {
        Level level = level();
        if (coupledPos == null || level == null || !level.isLoaded(coupledPos))
            return null;
        return level.getBlockEntity(coupledPos) instanceof FlexibleAugerConnectorBlockEntity connector
            && Objects.equals(connector.getDockPos(), pos()) ? connector : null;
    }

    /** The raw coupled position, without validating the connector. */
    @Nullable
    public BlockPos getCoupledPos() {
        return coupledPos;
    }

    /** Follows the coupled connector to a new position. */
    public void remapCoupled(BlockPos from, BlockPos to) {
        if (from.equals(coupledPos)) {
            // The constraint is anchored to the old position. With no lock, the next
            // validateCoupling forms a new one at the new position.
            removeLock();
            coupledPos = to.immutable();
            owner.setChanged();
        }
    }

    /** Where the connector's flange sits, as a local offset past the front. */
    public Vec3 getPortPosition() {
        Direction facing = this.facing.get();
        // The pull stretch pushes the port outward, so the lock anchor follows the strain.
        double surface = portSurface + pullStretch();
        return Vec3.atCenterOf(pos()).add(facing.getStepX() * surface, facing.getStepY() * surface,
            facing.getStepZ() * surface);
    }

    /** The port position projected into world space. */
    public Vector3d worldPortPosition() {
        Vec3 local = getPortPosition();
        return Sable.HELPER.projectOutOfSubLevel(level(), new Vector3d(local.x, local.y, local.z));
    }

    /**
     * Pull strain from the driver, 0 = stopped.  Must be reported every tick
     * while pulling; otherwise {@link #tick} resets it.
     */
    public void setPullStrain(int strain, int max) {
        Level level = level();
        pullStrainTick = level.getGameTime();
        // An unchanged value only refreshes the timestamp, which sends no block event and leaves
        // the lock as it is.
        if (strain == pullStrain)
            return;
        // A max of zero or less gives a fraction of 0. Otherwise, for example, strain 3 of max 4
        // sends 75.
        float fraction = max > 0 ? net.minecraft.util.Mth.clamp((float) strain / max, 0, 1) : 0;
        // The creak plays once per strain episode, and the flag resets when strain returns to 0.
        if (strain > 0 && pullStrain == 0 && !pullCreaked) {
            Vector3d at = worldPortPosition();
            level.playSound(null, at.x, at.y, at.z, SimSoundEvents.ROPE_WINCH_STRETCH.event(),
                SoundSource.BLOCKS, CREAK_VOLUME, CREAK_PITCH + level.random.nextFloat() * 0.1F);
            pullCreaked = true;
        } else if (strain == 0) {
            stopCreak();
        }
        pullStrain = strain;
        level.blockEvent(pos(), owner.getBlockState().getBlock(), EVENT_STRAIN,
            java.lang.Math.round(fraction * 100));
        FlexibleAugerConnectorBlockEntity connector = getCoupledConnector();
        // A settled lock is re-formed instantly so its anchor tracks the stretched port position.
        // A lock still blending picks the new position up on its next step.
        if (connector != null && lock != null && lockSmoother == null)
            createLock(connector, true);
    }

    /** Silence the creak for nearby players by stopping the sound. */
    private void stopCreak() {
        // Off the server there is nothing to stop, so only the flag is cleared.
        if (!pullCreaked || !(level() instanceof ServerLevel server)) {
            pullCreaked = false;
            return;
        }
        pullCreaked = false;
        Vector3d at = worldPortPosition();
        ClientboundStopSoundPacket stop = new ClientboundStopSoundPacket(SimSoundEvents.ROPE_WINCH_STRETCH.event().getLocation(),
            SoundSource.BLOCKS);
        for (ServerPlayer player : server.players())
            if (player.distanceToSqr(at.x, at.y, at.z) < 32 * 32)
                player.connection.send(stop);
    }

    /** The port's pull stretch (blocks), scaled by pull strain. */
    private double pullStretch() {
        if (pullStrain <= 0)
            return 0;
        // Strain 7 gives 0.5 × 2.5 / 16 ≈ 0.078 blocks. Strain 14 or more is capped at 2.5 / 16 ≈
        // 0.156 blocks.
        return Math.min(1.0, pullStrain / 14.0) * MAX_PULL_STRETCH / 16.0;
    }

    // --- coupling lock ---

    /**
     * Creates a fixed constraint holding the connector's flange on the owner's
     * port.  It starts at the current relative pose and is blended into the
     * mating pose by {@link LockSmoother}, either immediately or over
     * {@link #LOCK_TICKS} ticks.
     */
    private void createLock(FlexibleAugerConnectorBlockEntity connector, boolean instant) {
        Level level = level();
        if (!(level instanceof ServerLevel))
            return;
        ServerSubLevel connectorSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(connector);
        ServerSubLevel ownSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(owner);
        // Two null sub-levels, or the same body, need no constraint. isRigid covers this case
        // instead.
        if (connectorSubLevel == ownSubLevel)
            return; // both on plain terrain (or same body): nothing to lock
        // The first constraint slot takes a sub-level; the second may be the world (null).
        boolean connectorFirst = connectorSubLevel != null;
        ServerSubLevel subLevelA = connectorFirst ? connectorSubLevel : ownSubLevel;
        ServerSubLevel subLevelB = connectorFirst ? ownSubLevel : null;
        Vec3 localA = connectorFirst ? connector.getFlangePosition() : getPortPosition();
        Vec3 localB = connectorFirst ? getPortPosition() : connector.getFlangePosition();
        Direction matingA = connectorFirst ? connector.getFlangeDirection() : facing.get();
        Direction matingB = connectorFirst ? facing.get() : connector.getFlangeDirection();
        Quaterniond orientationA = new Quaterniond(subLevelA.logicalPose().orientation());
        Quaterniond orientationB = subLevelB == null ? new Quaterniond()
            : new Quaterniond(subLevelB.logicalPose().orientation());
        Vector3d worldA = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(localA.x, localA.y, localA.z));
        Vector3d worldB = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(localB.x, localB.y, localB.z));
        // The anchor offset is expressed in B's frame, which is how it is added to anchor B while
        // blending.
        Vector3d offset = worldA.sub(worldB, new Vector3d());
        orientationB.transformInverse(offset);
        // The relative orientation is conj(A) × B, meaning B's rotation as seen from A.
        Quaterniond relativeOrientation = new Quaterniond(orientationB).premul(orientationA.conjugate(new Quaterniond()));
        Quaterniond targetOrientation = FluidQuickConnectBlockEntity.matingOrientation(relativeOrientation, matingA, matingB);
        removeLock();
        lockSmoother = new LockSmoother(connector.getBlockPos(), connectorFirst, offset, relativeOrientation,
            targetOrientation);
        // Progress 0 holds the current pose, so the connector does not jump when the constraint
        // appears. Progress 1 snaps straight to the mating pose.
        lockSmoother.step(this, instant ? 1.0 : 0.0);
        if (instant)
            lockSmoother = null;
        else
            SMOOTHING.add(this);
    }

    /** Advances the locks still being blended, with the partial physics tick. */
    public static void physicsTick(SubLevelPhysicsSystem physicsSystem) {
        if (SMOOTHING.isEmpty())
            return;
        double partial = physicsSystem.getPartialPhysicsTick();
        // Iterating a copy lets finished or removed dockings be dropped from the set during the
        // loop.
        for (ConnectorDocking docking : List.copyOf(SMOOTHING)) {
            LockSmoother smoother = docking.lockSmoother;
            if (smoother == null || docking.owner.isRemoved()) {
                SMOOTHING.remove(docking);
                continue;
            }
            // Only dockings in this physics system's level are stepped. For example, 3 ticks plus
            // partial 0.5 gives progress 3.5 / 6 ≈ 0.58.
            if (docking.level() == physicsSystem.getLevel())
                smoother.step(docking, (smoother.ticks + partial) / LOCK_TICKS);
        }
    }

    /** Cancels any blend in progress and removes the constraint. */
    private void removeLock() {
        lockSmoother = null;
        SMOOTHING.remove(this);
        removeConstraint();
    }

    private void removeConstraint() {
        if (lock != null) {
            if (lock.isValid())
                lock.remove();
            lock = null;
        }
    }

    /** Forgets a lock the physics system has already invalidated. */
    private void dropDeadLock() {
        // A lock the physics system removed counts as absent, so validateCoupling forms a new one.
        if (lock != null && !lock.isValid())
            lock = null;
    }

    private void tickAnimation() {
        boolean retracted = this.retracted.getAsBoolean();
        float extenderTarget = retracted ? -extenderRetract : 0;
        float portTarget = retracted ? -portRetract : 0;
        // On the first client tick every value snaps to its target, so an endpoint that loads
        // already retracted does not animate in.
        if (!animationStarted) {
            extenderPrevious = extenderTarget;
            extender = extenderTarget;
            portPrevious = portTarget;
            port = portTarget;
            animationStarted = true;
        }
        extenderPrevious = extender;
        portPrevious = port;
        wobblePrevious = wobble;
        stretchPrevious = stretch;
        extender += (extenderTarget - extender) * 0.3F;
        seatPrevious = seat;
        portSeatPrevious = portSeat;
        float seatTarget = -rigidGap();
        // Seat values are zero or negative. When the target is deeper than both parts, the port
        // leads and the extender trails at the slower rate. When the target is shallower, the
        // extender leads instead.
        if (seatTarget < Math.max(seat, portSeat)) {
            portSeat += (seatTarget - portSeat) * 0.3F;
            seat += (portSeat - seat) * 0.18F;
        } else {
            seat += (seatTarget - seat) * 0.3F;
            portSeat += (seat - portSeat) * 0.18F;
        }
        stretch += (stretchTarget - stretch) * 0.4F;
        port += (portTarget - port) * 0.22F;
        // Damped spring back to rest.
        wobbleVelocity += -0.35F * wobble - 0.25F * wobbleVelocity;
        wobble += wobbleVelocity;
        if (Math.abs(wobble) < 0.001F && Math.abs(wobbleVelocity) < 0.001F) {
            wobble = 0;
            wobbleVelocity = 0;
        }
    }

    /** Handles the pop and strain block events; returns whether the id was ours. */
    public boolean handleEvent(int id, int param) {
        Level level = level();
        if (id == EVENT_POP) {
            if (level != null && level.isClientSide) {
                // Any current stretch is converted into wobble, so the port springs back from
                // where it was. A pull-out always starts from at least 1.6.
                float from = java.lang.Math.max(param == 1 ? 1.6F : 0, stretch);
                stretchTarget = 0;
                stretchPrevious = 0;
                stretch = 0;
                if (from > 0) {
                    wobble = from;
                    wobblePrevious = from;
                    wobbleVelocity = 0;
                }
            }
            return true;
        }
        if (id == EVENT_STRAIN) {
            if (level != null && level.isClientSide)
                stretchTarget = param / 100F * MAX_PULL_STRETCH;
            return true;
        }
        return false;
    }

    private float rigidGap() {
        FlexibleAugerConnectorBlockEntity connector = seatedConnector();
        if (connector == null)
            return 0;
        Direction facing = this.facing.get();
        Vec3 port = Vec3.atCenterOf(pos()).add(facing.getStepX() * portSurface, facing.getStepY() * portSurface,
            facing.getStepZ() * portSurface);
        Vec3 gap = port.subtract(connector.getFlangePosition());
        double along = gap.x * facing.getStepX() + gap.y * facing.getStepY() + gap.z * facing.getStepZ();
        // This is the gap along the facing, in sixteenths, clamped to 0..6. A flange 0.25 blocks
        // short of the port gives 4.
        return (float) net.minecraft.util.Mth.clamp(along * 16, 0, 6);
    }

    @Nullable
    private FlexibleAugerConnectorBlockEntity seatedConnector() {
        Level level = level();
        if (level == null)
            return null;
        // A coupled connector only seats when it is rigid and its pointer still names this
        // endpoint.
        if (coupledPos != null)
            return level.isLoaded(coupledPos)
                && level.getBlockEntity(coupledPos) instanceof FlexibleAugerConnectorBlockEntity connector
                && pos().equals(connector.getDockPos()) && isRigid(connector) ? connector : null;
        if (retracted.getAsBoolean())
            return null;
        // An uncoupled endpoint also seats a rigid, undocked connector directly in front whose
        // flange faces back at it.
        Direction facing = this.facing.get();
        BlockPos front = pos().relative(facing);
        return level.isLoaded(front) && level.getBlockEntity(front) instanceof FlexibleAugerConnectorBlockEntity connector
            && connector.getDockPos() == null && connector.getFlangeDirection() == facing.getOpposite()
            && isRigid(connector) ? connector : null;
    }

    private float bounce(float partialTicks) {
        return net.minecraft.util.Mth.lerp(partialTicks, wobblePrevious, wobble)
            + net.minecraft.util.Mth.lerp(partialTicks, stretchPrevious, stretch);
    }

    /** Render offsets for the extender and the port. */
    public float getExtenderOffset(float partialTicks) {
        float retract = net.minecraft.util.Mth.lerp(partialTicks, extenderPrevious, extender);
        float seated = net.minecraft.util.Mth.lerp(partialTicks, seatPrevious, seat);
        // The smaller value is the deeper one, so the more retracted of retraction and seating
        // wins.
        return Math.min(retract, seated) + bounce(partialTicks);
    }

    public float getPortOffset(float partialTicks) {
        float retract = net.minecraft.util.Mth.lerp(partialTicks, extenderPrevious, extender)
            + net.minecraft.util.Mth.lerp(partialTicks, portPrevious, port);
        float seated = net.minecraft.util.Mth.lerp(partialTicks, portSeatPrevious, portSeat);
        // The port gets an extra 15% of the wobble on top of the shared bounce.
        return Math.min(retract, seated) + bounce(partialTicks)
            + 0.15F * net.minecraft.util.Mth.lerp(partialTicks, wobblePrevious, wobble);
    }

    public void write(CompoundTag tag) {
        if (coupledPos != null)
            tag.put("CoupledTo", NbtUtils.writeBlockPos(coupledPos));
    }

    public void read(CompoundTag tag) {
        // A missing or unreadable tag leaves the endpoint uncoupled.
        coupledPos = tag.contains("CoupledTo") ? NbtUtils.readBlockPos(tag, "CoupledTo").orElse(null) : null;
    }

    /** Removes the runtime lock while keeping the coupled position. */
    public void invalidate() {
        removeLock();
    }

    public void destroy() {
        FlexibleAugerConnectorBlockEntity connector = getCoupledConnector();
        removeLock();
        coupledPos = null;
        if (connector != null) {
            // Unlike clearCoupling, kinetic links here are rebuilt around the connector's position
            // only.
            KineticLinks.beforeUnlink(level(), connector.getBlockPos());
            connector.setDockPos(null);
            KineticLinks.relink(level(), connector.getBlockPos());
        }
    }
}
