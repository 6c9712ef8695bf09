package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.util.SimMathUtils;

import edn.lakeopossmc.simulatedhoses.client.HoseSpray;
import edn.lakeopossmc.simulatedhoses.hose.HoseEndpoint;
import edn.lakeopossmc.simulatedhoses.hose.HoseGoggles;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;
import edn.lakeopossmc.simulatedhoses.hose.HosePortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * The live logic of a {@link FluidQuickConnectBlock}. Any {@link HoseConnectorBlockEntity} on
 * another sub-level whose flange sits within range and roughly opposite this port couples to it,
 * and a fixed constraint, eased in over a few ticks, welds the two together.
 */
public class FluidQuickConnectBlockEntity extends SmartBlockEntity
        implements HoseEndpoint, IHaveGoggleInformation, ConnectorDock, PairablePort {

    /**
     * Where the port rests, in blocks out from the centre of its block along the facing.
     */
    private static final double PORT_SURFACE = 1 / 16.0;

    /**
     * Capture's maximum distance in blocks from the port surface to the flange.
     */
    private static final double CAPTURE_RANGE = 0.5;
    /**
     * Widest capture cone (40 degrees).
     */
    private static final double CAPTURE_COS = Math.cos(Math.toRadians(40));
    /**
     * Once coupled, the flange and port must stay at least this opposed, or the coupling pops.
     */
    private static final double STILL_FACING_COS = 0.5;

    /**
     * Once coupled, a docked set yanked this far apart pops loose
     */
    private static final double BREAK_DISTANCE = 1.0;
    /**
     * Furthest a coupled set may have drifted apart for a missing weld to be rebuilt; beyond it
     * the set pops.
     */
    private static final double RELOCK_DISTANCE = 3.0;
    /**
     * Ticks the docking smoother takes to ease the weld into place.
     */
    private static final int LOCK_TICKS = 6;
    /**
     * Ticks after a pop before this port searches for a connector again.
     */
    private static final int POP_COOLDOWN = 10;
    /**
     * Ticks between resending the flow readout to watching players.
     */
    private static final int SYNC_INTERVAL = 10;

    /**
     * Block event: the coupling just failed.
     * param 1 means the set was pulled apart.
     */
    public static final int EVENT_POP = 1;

    /**
     * Block event: the pull strain changed; param is its fraction of the maximum, in percent.
     */
    public static final int EVENT_STRAIN = 2;

    /**
     * Furthest the port is drawn out under full pull strain, in pixels.
     */
    private static final float MAX_PULL_STRETCH = 2.5F;

    private static final float CREAK_VOLUME = 0.8F;
    private static final float CREAK_PITCH = 1.4F;
    /**
     * Every distinct orientation reachable with 90 degree turns about the axes, deduplicated
     * by where they send the X and Y axes.
     */
    static final List<Quaterniondc> GRID_ROTATIONS = buildGridRotations();

    /**
     * Up to 64 combinations of quarter turns are tried. A rotation is fixed by where it sends X
     * and Y, since Z is their cross product, so this leaves the 24 orientations of a cube.
     * Comparing transformed axes also merges q and -q, which are the same rotation.
     */
    private static List<Quaterniondc> buildGridRotations() {
        final List<Quaterniondc> rotations = new ArrayList<>();
        final Vector3d x = new Vector3d();
        final Vector3d y = new Vector3d();
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 4; b++) {
                for (int c = 0; c < 4; c++) {
                    final Quaterniond q = new Quaterniond()
                            .rotateX(a * Math.PI / 2)
                            .rotateY(b * Math.PI / 2)
                            .rotateZ(c * Math.PI / 2);
                    q.transform(1, 0, 0, x);
                    q.transform(0, 1, 0, y);

                    boolean known = false;
                    for (final Quaterniondc other : rotations) {
                        // Squared distance under 1.0e-6 treats two orientations as equal despite
                        // rounding error from the trig in rotateX/Y/Z.
                        if (other.transform(1, 0, 0, new Vector3d()).distanceSquared(x) < 1.0e-6
                                && other.transform(0, 1, 0, new Vector3d()).distanceSquared(y) < 1.0e-6) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        rotations.add(q);
                    }
                }
            }
        }
        // The list is immutable, so matingOrientation can read it freely.
        return List.copyOf(rotations);
    }

    /**
     * Coupled sets mid-dock, stepped by {@link #physicsTick} to ease them into position.
     * Weak so the set never pins a block entity.
     */
    private static final Set<FluidQuickConnectBlockEntity> SMOOTHING = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Moves fluid through the port on the server. Its results are copied into the fields below
     * each tick.
     */
    private final HosePortHandler portHandler = new HosePortHandler(this);
    // Fluid moved through the port this tick.
    private int flow;

    /**
     * The values last sent to clients. syncIfNeeded compares against them to decide when to
     * resend.
     */
    private int lastSyncedFlow;
    /**
     * Pairing with another port.
     */
    private final PortPairing pairing = new PortPairing(this);

    private FluidStack fluid = FluidStack.EMPTY;
    private FluidStack lastSyncedFluid = FluidStack.EMPTY;
    private boolean spraying;
    private boolean lastSyncedSpraying;
    private int syncTimer;

    // --- coupling ---
    /**
     * Position of the hose connector this port is docked with.
     */
    @Nullable
    private BlockPos coupledPos;

    /**
     * The live weld. It is null while coupled to an unloaded connector, until validateCoupling
     * rebuilds it.
     */
    @Nullable
    private FixedConstraintHandle lock;

    /**
     * Drives the {@link #lock} into place while a fresh coupling docks. Null when there's
     * nothing to ease in.
     */
    @Nullable
    private LockSmoother lockSmoother;
    private int cooldown;

    /**
     * The connector we were last popped from. It can't couple again until its flange has
     * moved further than {@link #BREAK_DISTANCE} from the port.
     */
    @Nullable
    private BlockPos poppedPos;

    // --- animated canon ---
    // extender: the whole body sliding along the facing axis.
    // port: the port's own travel on top of the extender.
    // wobble: an underdamped spring (position + velocity).
    private float extender;

    private float extenderPrevious;
    private float port;
    private float portPrevious;
    private float wobble;
    private float wobblePrevious;
    private float wobbleVelocity;
    private boolean animationStarted;

    /**
     * How far the port is stretched out from the rest position, in pixels.
     */
    private float stretch;

    private float stretchPrevious;

    /**
     * Where {@link #stretch} is easing to - the server's word on the strain.
     * Held as a target rather than snapped to, so the stretch eases in over a few ticks.
     */
    private float stretchTarget;

    /**
     * The pull strain last handed to us by the hose; zero when nothing pulls.
     */
    private int pullStrain;

    /**
     * Game tick of the last breath of strain we were handed, for noticing
     * it's run out.
     */
    private long pullStrainTick;

    /**
     * Whether the tightening creak is currently playing, for {@link #stopCreak}.
     */
    private boolean pullCreaked;

    public FluidQuickConnectBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
    }

    public Direction getFacing() {
        return getBlockState().getValue(FluidQuickConnectBlock.FACING);
    }

    /**
     * Whether the canon is currently stowed away.
     */
    public boolean isRetracted() {
        return FluidQuickConnectBlock.isRetracted(getBlockState());
    }

    @Override
    public void tick() {
        super.tick();

        // The client only animates, and sprays from the port's current face.
        if (level.isClientSide) {
            tickAnimation();

            if (spraying) {
                // The offset is in pixels, so it is divided by 16. Flow is raised to at least 1 so
                // the spray still shows when the synced flow is 0.
                final double portFace = PORT_SURFACE + getPortOffset(1) / 16.0;
                HoseSpray.tick(level, worldPosition, getFacing(), portFace, fluid, Math.max(flow, 1));
            }
            return;
        }

        // setPullStrain refreshes pullStrainTick on every call, even when the value is unchanged.
        // More than two ticks without a call counts as the strain having run out.
        if (pullStrain > 0 && level.getGameTime() - pullStrainTick > 2) {
            setPullStrain(0, 1);
        }

        portHandler.tick();
        flow = portHandler.getFlowThisTick();
        fluid = portHandler.getLastFluid();
        spraying = portHandler.isSpraying();
        syncIfNeeded();

        // Pairing with another port; a paired port searches for no connector.
        pairing.tick();

        // While coupled, no cooldown counts down and no search runs.
        if (coupledPos != null) {
            validateCoupling();
        } else if (cooldown > 0) {
            cooldown--;
        } else if (!isRetracted() && !pairing.isPaired() && (level.getGameTime() + worldPosition.hashCode()) % 2 == 0) {
            searchForConnector();
        }

        // The smoother may already have been dropped by validateCoupling or pop this tick.
        if (lockSmoother != null && ++lockSmoother.ticks >= LOCK_TICKS) {
            // Smoothing is done: weld at the final pose.
            lockSmoother.step(this, 1);
            lockSmoother = null;
            SMOOTHING.remove(this);
        }
    }

    private void searchForConnector() {
        final SubLevel ownSubLevel = Sable.HELPER.getContaining(this);
        final Vector3d port = worldPortPosition();
        final Vector3d facing = worldDirection(level, worldPosition, getFacing());
        HoseConnectorBlockEntity best = null;
        double closest = CAPTURE_RANGE;

        for (final HoseConnectorBlockEntity connector : HoseConnectorBlockEntity.loaded(level)) {
            if (connector.isRemoved() || connector.isCoupledElsewhere()
                    || connector.getQuickConnectPos() != null || connector.hasNozzle())
                continue;
            // Only connectors on another sub-level can be welded.
            final SubLevel connectorSubLevel = Sable.HELPER.getContaining(connector);
            if (connectorSubLevel == ownSubLevel)
                continue;

            final double distance = connector.worldFlangePosition().distance(port);
            // The popped connector is skipped until its flange has left BREAK_DISTANCE. That is
            // only noticed while searching, so not during cooldown, while retracted or paired, or
            // if an earlier filter skipped it.
            if (connector.getBlockPos().equals(poppedPos)) {
                if (distance > BREAK_DISTANCE)
                    poppedPos = null;
                continue;
            }
            // closest starts at CAPTURE_RANGE, so only flanges strictly nearer than 0.5 blocks
            // qualify, and the nearest one wins.
            if (distance >= closest)
                continue;
            final Vector3d flange = worldDirection(level, connector.getBlockPos(), connector.getFlangeDirection());
            // The flange must point back at the port to within 40 degrees, so its dot with the
            // facing must be ≤ -cos 40° ≈ -0.766.
            if (flange.dot(facing) > -CAPTURE_COS)
                continue;

            closest = distance;
            best = connector;
        }

        if (best != null) {
            couple(best);
        }
    }

    private void couple(final HoseConnectorBlockEntity connector) {
        coupledPos = connector.getBlockPos();
        connector.setQuickConnectPos(worldPosition);
        createLock(connector, false);
        setChanged();
        sendData();

        final Vector3d at = worldPortPosition();
        level.playSound(null, at.x, at.y, at.z, SimSoundEvents.DOCKING_CONNECTOR_DOCKS.event(),
                SoundSource.BLOCKS, 0.8F, 1.5F + level.random.nextFloat() * 0.15F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.5F, 1.7F);
    }

    private void validateCoupling() {
        final HoseConnectorBlockEntity connector = getCoupledConnector();
        if (connector == null) {
            // An unloaded connector isn't a departure: drop the weld but keep the coupling.
            if (!level.isLoaded(coupledPos) && !isRetracted()) {
                removeLock();
                return;
            }
            clearCoupling(null);
            return;
        }
        if (isRetracted()) {
            pop(false);
            return;
        }
        // Once coupled, a looser cone of 60 degrees applies (dot ≤ -0.5), so small wobbles do not
        // pop a set that captured at up to 40 degrees.
        if (worldDirection(level, connector.getBlockPos(), connector.getFlangeDirection())
                .dot(worldDirection(level, worldPosition, getFacing())) > -STILL_FACING_COS) {
            pop(false);
            return;
        }
        if (lock == null && lockSmoother == null) {
            final double drift = connector.worldFlangePosition().distance(worldPortPosition());
            // The weld is missing, for example after the connector was unloaded. Drift under 0.05
            // blocks counts as still seated and is welded instantly.
            if (drift > RELOCK_DISTANCE) {
                pop(true);
                return;
            }
            // No weld: rebuild it, instantly if the two are still seated.
            createLock(connector, drift < 0.05);
            return;
        }

        // The break check is skipped while docking, because the gap is still closing then.
        if (lockSmoother == null && connector.worldFlangePosition().distance(worldPortPosition()) > BREAK_DISTANCE) {
            pop(true);
        }
    }

    /**
     * Records the hose's pull on the port: a creak plays as it starts, and clients are told
     * how far to stretch the port. An existing weld is rebuilt at the new port position.
     */
    @Override
    public void setPullStrain(final int strain, final int max) {
        pullStrainTick = level.getGameTime();
        if (strain == pullStrain)
            return;

        // max ≤ 0 gives fraction 0. Example: strain 7 of 14 sends param 50, which the client turns
        // into a stretch target of 1.25 pixels.
        final float fraction = max > 0 ? Mth.clamp(strain / (float) max, 0, 1) : 0;
        // The creak starts only on the change from no strain to some. A strain of 0 stops it.
        if (strain > 0 && pullStrain == 0 && !pullCreaked) {
            final Vector3d at = worldPortPosition();
            level.playSound(null, at.x, at.y, at.z, SimSoundEvents.ROPE_WINCH_STRETCH.event(),
                    SoundSource.BLOCKS, CREAK_VOLUME, CREAK_PITCH + level.random.nextFloat() * 0.1F);
            pullCreaked = true;
        } else if (strain == 0) {
            stopCreak();
        }
        pullStrain = strain;
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_STRAIN, Math.round(fraction * 100));

        // Rebuild the weld at once at the stretched port position.
        final HoseConnectorBlockEntity connector = getCoupledConnector();
        // The port has moved with the stretch, so a settled weld is rebuilt at once. A weld still
        // docking picks up the new position on its next step.
        if (connector != null && lock != null && lockSmoother == null) {
            createLock(connector, true);
        }
    }

    private void stopCreak() {
        if (pullCreaked && level instanceof ServerLevel serverLevel) {
            pullCreaked = false;
            final Vector3d at = worldPortPosition();
            final ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(
                    SimSoundEvents.ROPE_WINCH_STRETCH.event().getLocation(), SoundSource.BLOCKS);
            for (final ServerPlayer player : serverLevel.players()) {
                // The stop packet goes to every player within 32 blocks of the port, squared to
                // 1024 to avoid a square root.
                if (player.distanceToSqr(at.x, at.y, at.z) < 32 * 32)
                    player.connection.send(packet);
            }
        } else {
            pullCreaked = false;
        }
    }

    /**
     * How far along the facing axis the port has been drawn out by the pull, in blocks.
     */
    private double pullStretch() {
        // Example: strain 7 gives min(1, 0.5) × 2.5 / 16 ≈ 0.078 blocks. Strain of 14 or more
        // gives the full 2.5 pixels.
        return pullStrain <= 0
                ? 0
                : Math.min(1, pullStrain / 14.0)
                        * MAX_PULL_STRETCH / 16.0;
    }

    @Override
    public void pop(final boolean pulled) {
        pullStrain = 0;
        stopCreak();
        // The connector must be fetched before clearCoupling, which makes getCoupledConnector
        // return null.
        final HoseConnectorBlockEntity connector = getCoupledConnector();
        clearCoupling(connector);
        // For POP_COOLDOWN ticks no search runs at all.
        cooldown = POP_COOLDOWN;
        // Keep from coupling to this connector again until it has moved away.
        poppedPos = connector != null ? connector.getBlockPos() : null;

        final Vector3d at = worldPortPosition();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 1, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7F, 0.5F);

        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_POP, pulled ? 1 : 0);
    }

    private void clearCoupling(@Nullable final HoseConnectorBlockEntity connector) {
        removeLock();
        coupledPos = null;
        // The connector's back-reference is cleared only while it still names this port, so a
        // connector already docked elsewhere keeps its link.
        if (connector != null && Objects.equals(connector.getQuickConnectPos(), worldPosition)) {
            connector.setQuickConnectPos(null);
        }
        setChanged();
        sendData();
    }

    /**
     * The raw connector this port is docked with, if it's docked at all.
     */
    @Nullable
    public HoseConnectorBlockEntity getCoupledConnector() {
        // isLoaded guards the lookup, so an unloaded connector reads as absent.
        if (coupledPos == null || level == null || !level.isLoaded(coupledPos))
            return null;
        // Verified from both ends: the connector must point back at this port.
        return level.getBlockEntity(coupledPos) instanceof HoseConnectorBlockEntity connector
                && Objects.equals(connector.getQuickConnectPos(), worldPosition)
                        ? connector
                        : null;
    }

    public boolean isCoupled() {
        return coupledPos != null;
    }

    @Override
    @Nullable
    public BlockPos getCoupledConnectorPos() {
        return coupledPos;
    }

    // --- hose points ---

    /**
     * Where the port face sits, in the block's own space: out along the facing, pushed
     * further by the pull stretch.
     */
    public Vec3 getPortPosition() {
        final Direction facing = getFacing();
        final double surface = PORT_SURFACE + pullStretch();
        // These are block-space coordinates. Example: facing up with no strain gives the block
        // centre plus (0, 1/16, 0).
        return Vec3.atCenterOf(worldPosition)
                .add(facing.getStepX() * surface, facing.getStepY() * surface, facing.getStepZ() * surface);
    }

    /**
     * {@link #getPortPosition} carried into world space.
     */
    public Vector3d worldPortPosition() {
        final Vec3 local = getPortPosition();
        return Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(local.x, local.y, local.z));
    }

    /**
     * A block direction carried into world space, rotated with the sub-level containing the block.
     */
    static Vector3d worldDirection(final Level level, final BlockPos pos, final Direction direction) {
        final Vector3d v = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        final SubLevel subLevel = Sable.HELPER.getContaining(level, new ChunkPos(pos));
        // Outside any sub-level the block direction is already a world direction.
        if (subLevel != null) {
            subLevel.logicalPose().orientation().transform(v);
        }
        return v;
    }

    // --- locking ---

    /**
     * Welds the connector to this port, easing the weld in unless {@code instant}.
     */
    private void createLock(final HoseConnectorBlockEntity connector, final boolean instant) {
        // Welds exist only on the server.
        if (!(level instanceof ServerLevel serverLevel))
            return;
        // Two blocks on the same body can't be welded to each other.
        final ServerSubLevel connectorSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(connector);
        final ServerSubLevel ownSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(this);
        // This also returns when both blocks are in the world (both null), so world-to-world
        // couplings never get a weld.
        if (connectorSubLevel == ownSubLevel)
            return;

        // The first body must be a sub-level; the second may be the world (null).
        final boolean connectorFirst = connectorSubLevel != null;
        // The connector's body comes first whenever it is on a sub-level. Otherwise this port's
        // body must be, since the two differ, and the world fills the null second slot.
        final ServerSubLevel subLevelA = connectorFirst ? connectorSubLevel : ownSubLevel;
        final ServerSubLevel subLevelB = connectorFirst ? ownSubLevel : null;
        final Vec3 localA = connectorFirst ? connector.getFlangePosition() : getPortPosition();
        final Vec3 localB = connectorFirst ? getPortPosition() : connector.getFlangePosition();
        final Direction matingA = connectorFirst ? connector.getFlangeDirection() : getFacing();
        final Direction matingB = connectorFirst ? getFacing() : connector.getFlangeDirection();
        final Quaterniond orientationA = new Quaterniond(subLevelA.logicalPose().orientation());
        final Quaterniond orientationB = subLevelB == null ? new Quaterniond()
                : new Quaterniond(subLevelB.logicalPose().orientation());

        // The anchors' world-space gap in B's frame, and B's orientation relative to A.
        final Vector3d worldA = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(localA.x, localA.y, localA.z));
        final Vector3d worldB = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(localB.x, localB.y, localB.z));
        // The current gap between the two anchors, expressed in B's frame. At progress 0 the weld
        // adds all of it to anchor B, so the bodies are held where they are rather than jumping.
        final Vector3d offset = worldA.sub(worldB, new Vector3d());
        orientationB.transformInverse(offset);

        // relative = conj(A) * B, B's orientation as seen from A. An identity quaternion stands in
        // for the world.
        final Quaterniond relativeOrientation = new Quaterniond(orientationB).premul(orientationA.conjugate(new Quaterniond()));
        final Quaterniond targetOrientation = matingOrientation(relativeOrientation, matingA, matingB);

        // This also takes this port out of SMOOTHING and drops any old smoother, so two smoothers
        // never run at once.
        removeLock();
        lockSmoother = new LockSmoother(connector.getBlockPos(), connectorFirst,
                offset, relativeOrientation, targetOrientation);
        // Instant welds go straight to progress 1 and keep no smoother. Eased ones are stepped
        // from physicsTick and finished in tick.
        lockSmoother.step(this, instant ? 1 : 0);
        if (instant) {
            lockSmoother = null;
        } else {
            SMOOTHING.add(this);
        }
    }

    /**
     * The grid orientation nearest {@code relative} that turns B's mating face to oppose A's.
     */
    static Quaterniond matingOrientation(final Quaterniondc relative, final Direction matingA, final Direction matingB) {
        return matingOrientation(relative, matingA, matingB, null, null);
    }

    /**
     * As above; when both axes are given, only orientations that line {@code axisB} up with
     * {@code axisA} count.
     */
    static Quaterniond matingOrientation(final Quaterniondc relative, final Direction matingA, final Direction matingB,
            @Nullable final Direction.Axis axisA, @Nullable final Direction.Axis axisB) {
        final Vector3d faceB = new Vector3d(matingB.getStepX(), matingB.getStepY(), matingB.getStepZ());
        final Vector3d wanted = new Vector3d(-matingA.getStepX(), -matingA.getStepY(), -matingA.getStepZ());
        final boolean aligned = axisA != null && axisB != null;
        final Vector3d lineB = aligned ? axisVector(axisB) : null;
        final Vector3d lineA = aligned ? axisVector(axisA) : null;

        Quaterniondc best = null;
        // |dot| is never negative, so the first candidate that passes the filters always replaces
        // this starting value.
        double bestDot = -1;
        final Vector3d turned = new Vector3d();
        // With axes given, a candidate must also send axisB parallel to axisA. Grid vectors only
        // give |dot| of 0 or 1, so the 0.5 cut is exact.
        for (final Quaterniondc grid : GRID_ROTATIONS) {
            grid.transform(faceB, turned);
            // Only grid orientations that send B's mating face onto the reverse of A's are kept.
            // Of the 24, exactly four send a given face to a given direction.
            if (turned.distanceSquared(wanted) > 1.0e-4)
                continue;
            // With axes given, the grid orientation must also line the axes up.
            if (aligned && Math.abs(grid.transform(lineB, turned).dot(lineA)) < 0.5)
                continue;
            // The absolute value is needed because q and -q are the same rotation. Whichever sign
            // relative has, the nearest grid orientation has the largest |dot|.
            final double dot = Math.abs(grid.dot(relative));
            if (dot > bestDot) {
                bestDot = dot;
                best = grid;
            }
        }
        // This happens when the axis filter rejects every candidate, for example when axisB lies
        // along matingB but axisA does not lie along matingA.
        if (best == null)
            // No grid orientation mates the faces: snap relative to the nearest grid orientation.
            return SimMathUtils.clampQuaternionToGrid(relative, SimMathUtils.GridQuats.ALL, new Quaterniond());

        final Quaterniond result = new Quaterniond(best);
        // Flipping into the same hemisphere as relative makes the slerp in LockSmoother take the
        // short way round.
        if (result.dot(relative) < 0)
            result.set(-result.x, -result.y, -result.z, -result.w); // same grid orientation, nearer way about
        return result;
    }

    /**
     * Unit vector along an axis.
     */
    private static Vector3d axisVector(final Direction.Axis axis) {
        return new Vector3d(axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0, axis == Direction.Axis.Z ? 1 : 0);
    }

    /**
     * Eases a fresh weld from where the two bodies are to the mated pose over
     * {@link #LOCK_TICKS}.
     */
    private static final class LockSmoother {

        /**
         * The connector's position; its block entity is looked up on each step.
         */
        private final BlockPos connectorPos;

        /**
         * Which body {@link #createLock} called the first of the pair.
         */
        private final boolean connectorFirst;

        private final Vector3d initialOffset;
        private final Quaterniond initialOrientation;
        private final Quaterniond targetOrientation;
        /**
         * Ticks spent docking so far.
         */
        private int ticks;

        private LockSmoother(final BlockPos connectorPos, final boolean connectorFirst, final Vector3d initialOffset,
                final Quaterniond initialOrientation, final Quaterniond targetOrientation) {
            this.connectorPos = connectorPos;
            this.connectorFirst = connectorFirst;
            this.initialOffset = initialOffset;
            this.initialOrientation = initialOrientation;
            this.targetOrientation = targetOrientation;
        }

        /**
         * Rebuilds the weld {@code progress} of the way from the initial pose to the mated one.
         */
        private void step(final FluidQuickConnectBlockEntity owner, final double progress) {
            // If the connector or container is missing, or both blocks share a body, the step does
            // nothing and the previous constraint stays in place.
            if (!(owner.level instanceof ServerLevel level)
                    || !(level.getBlockEntity(connectorPos) instanceof HoseConnectorBlockEntity connector))
                return;
            final ServerSubLevel connectorSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(connector);
            final ServerSubLevel ownSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(owner);
            final ServerSubLevel subLevelA = connectorFirst ? connectorSubLevel : ownSubLevel;
            final ServerSubLevel subLevelB = connectorFirst ? ownSubLevel : connectorSubLevel;
            final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (subLevelA == null || subLevelA == subLevelB || container == null)
                return;

            // Squaring the progress eases in. At progress 0.5, lerpT is 0.25, so anchor B still
            // carries 75% of the initial gap.
            final double lerpT = Mth.clamp(progress * progress, 0, 1);
            // Rotation runs twice as fast as position. At progress 0.5, rotationT is 0.5, and the
            // orientation is fully mated once progress reaches about 0.707, before the gap has
            // closed.
            final double rotationT = Mth.clamp(lerpT * 2.0d, 0.0d, 1.0d);
            final Vec3 localA = connectorFirst ? connector.getFlangePosition() : owner.getPortPosition();
            final Vec3 localB = connectorFirst ? owner.getPortPosition() : connector.getFlangePosition();
            final Vector3d anchorA = new Vector3d(localA.x, localA.y, localA.z);
            // The initial gap closes as the lerp advances.
            final Vector3d anchorB = new Vector3d(localB.x, localB.y, localB.z).fma(1 - lerpT, initialOffset);
            final Quaterniond orientation = new Quaterniond(initialOrientation).slerp(targetOrientation, rotationT,
                    new Quaterniond());

            // Replace the constraint with one at the new pose.
            owner.removeConstraint();
            // A fixed constraint cannot be moved, so each step removes the old one and adds a new
            // one at the new pose. The smoother itself is left alone.
            owner.lock = (FixedConstraintHandle) container.physicsSystem().getPipeline()
                    .addConstraint(subLevelA, subLevelB,
                            new FixedConstraintConfiguration(anchorA, anchorB, orientation));
        }
    }

    /**
     * Ease every docking set another step into position, between game ticks.
     */
    public static void physicsTick(final SubLevelPhysicsSystem physicsSystem) {
        if (SMOOTHING.isEmpty())
            return;
        final double partial = physicsSystem.getPartialPhysicsTick();
        // A copy is iterated because entries are removed inside the loop.
        for (final FluidQuickConnectBlockEntity quickConnect : List.copyOf(SMOOTHING)) {
            final LockSmoother smoother = quickConnect.lockSmoother;
            if (smoother == null || quickConnect.isRemoved()) {
                SMOOTHING.remove(quickConnect);
            } else if (quickConnect.level == physicsSystem.getLevel()) {
                // Example: with ticks 3 and partial 0.5, progress is 3.5 / 6 ≈ 0.58. tick
                // increments ticks, and finishes the weld with progress 1 once it reaches
                // LOCK_TICKS.
                smoother.step(quickConnect, (smoother.ticks + partial) / LOCK_TICKS);
            }
        }
    }

    /**
     * Drops the weld and any docking in progress.
     */
    private void removeLock() {
        lockSmoother = null;
        SMOOTHING.remove(this);
        removeConstraint();
    }

    /**
     * Removes just the constraint, leaving any docking in progress untouched.
     */
    private void removeConstraint() {
        if (lock != null) {
            lock.remove();
            lock = null;
        }
    }

    private void tickAnimation() {
        final boolean retracted = isRetracted();
        final float extenderTarget = retracted ? -2F : 0F;
        final float portTarget = retracted ? -1.9F : 0F;

        // The first client tick snaps to the targets, so a block that loads retracted does not
        // slide into place.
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

        // Each tick closes a fixed share of the remaining gap: 30% for the extender, 40% for the
        // stretch and 22% for the port.
        extender += (extenderTarget - extender) * 0.3F;
        stretch += (stretchTarget - stretch) * 0.4F;
        port += (portTarget - port) * 0.22F;

        // A stiff, underdamped spring.
        final float k = 0.35F;
        final float damping = 0.25F;
        // Velocity is updated before position. With k 0.35 and damping 0.25, the wobble overshoots
        // and rings down.
        wobbleVelocity += -k * wobble - damping * wobbleVelocity;
        wobble += wobbleVelocity;

        // Tiny residues are zeroed so the spring comes to rest exactly.
        if (Math.abs(wobble) < 1.0e-3F && Math.abs(wobbleVelocity) < 1.0e-3F) {
            wobble = 0F;
            wobbleVelocity = 0F;
        }
    }

    @Override
    public boolean triggerEvent(final int id, final int param) {
        if (id == EVENT_POP) {
            if (level != null && level.isClientSide) {
                // A pulled pop recoils harder; any stretch snaps back into the wobble.
                final float from = Math.max(param == 1 ? 1.6F : 0F, stretch);
                // The previous value is zeroed as well, so the interpolated stretch snaps rather
                // than easing back. A pulled pop recoils at least 1.6 pixels.
                stretchTarget = 0F;
                stretchPrevious = 0F;
                stretch = 0F;
                if (from > 0F) {
                    wobble = from;
                    wobblePrevious = from;
                    wobbleVelocity = 0F;
                }
            }
            return true;
        }
        if (id == EVENT_STRAIN) {
            // A client-only visual. Returning true on the server keeps the event handled.
            if (level != null && level.isClientSide)
                stretchTarget = param / 100F * MAX_PULL_STRETCH;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /**
     * The extender's offset along the facing, in pixels: slide + wobble + stretch.
     */
    public float getExtenderOffset(final float partialTicks) {
        // All three terms are in pixels.
        return Mth.lerp(partialTicks, extenderPrevious, extender)
                + Mth.lerp(partialTicks, wobblePrevious, wobble)
                + Mth.lerp(partialTicks, stretchPrevious, stretch);
    }

    /**
     * The port's offset along the facing, in pixels: the extender's, plus the port's own
     * travel and a share of the wobble.
     */
    public float getPortOffset(final float partialTicks) {
        // The port carries the wobble 1.15 times in total: once through the extender and again as
        // its own share.
        return getExtenderOffset(partialTicks) + Mth.lerp(partialTicks, portPrevious, port)
                + 0.15F * Mth.lerp(partialTicks, wobblePrevious, wobble);
    }

    // --- HoseEndpoint ---

    @Nullable
    @Override
    public HoseHolderBehavior getHoseHolder() {
        return null;
    }

    @Override
    public HosePortHandler getPortHandler() {
        return portHandler;
    }

    @Override
    public Direction getPortDirection() {
        return getFacing().getOpposite();
    }

    @Nullable
    @Override
    public HoseEndpoint getCoupledEndpoint() {
        // A paired port is reported ahead of any docked connector.
        if (pairing.getPaired() instanceof FluidQuickConnectBlockEntity paired)
            return paired;
        return getCoupledConnector();
    }

    @Override
    public boolean isPortMated() {
        return false;
    }

    @Override
    public boolean isOpenOnItsOwn() {
        // A set docked with the connector is plugged into it, not dangling.
        return !isRetracted() && coupledPos == null && !pairing.isPaired();
    }

    @Override
    public void setHoseFlow(final int flow) {
        this.flow = flow;
    }

    @Override
    public int getHoseFlow() {
        return flow;
    }

    private void syncIfNeeded() {
        if (syncTimer > 0)
            syncTimer--;
        // Flow starting or stopping, a new fluid or spraying syncs at once; a change in the
        // amount only every SYNC_INTERVAL ticks.
        final boolean changed = (flow == 0) != (lastSyncedFlow == 0)
                || !FluidStack.isSameFluidSameComponents(fluid, lastSyncedFluid)
                || spraying != lastSyncedSpraying;
        // Example: a flow moving from 40 to 41 waits for the timer, but a flow moving from 0 to 1
        // syncs at once.
        if (changed || (flow != lastSyncedFlow && syncTimer <= 0)) {
            lastSyncedFlow = flow;
            lastSyncedFluid = fluid;
            lastSyncedSpraying = spraying;
            syncTimer = SYNC_INTERVAL;
            sendData();
        }
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        return HoseGoggles.addFlowTooltip(tooltip, this);
    }

    // --- persistence ---

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        pairing.write(tag);
        if (coupledPos != null)
            tag.put("CoupledTo", NbtUtils.writeBlockPos(coupledPos));
        // Client packets carry only the readout. Saves carry the port handler's state instead.
        if (clientPacket) {
            tag.putInt("Flow", flow);
            tag.putBoolean("Spraying", spraying);
            // An empty fluid is left out. When read, the missing tag parses back to an empty
            // stack, so the client's fluid is cleared.
            if (!fluid.isEmpty())
                tag.put("HoseFluid", fluid.save(registries));
        } else {
            portHandler.write(tag, registries);
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A malformed position reads as not coupled.
        coupledPos = tag.contains("CoupledTo") ? NbtUtils.readBlockPos(tag, "CoupledTo").orElse(null) : null;
        pairing.read(tag);
        if (clientPacket) {
            flow = tag.getInt("Flow");
            spraying = tag.getBoolean("Spraying");
            fluid = FluidStack.parseOptional(registries, tag.getCompound("HoseFluid"));
        } else {
            portHandler.read(tag, registries);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Only the weld is dropped here. coupledPos and the connector's link survive, unlike in
        // destroy.
        removeLock();
        pairing.invalidate();
        portHandler.release();
    }

    /**
     * The coupling owner's hook for {@link PairablePort}.
     */
    @Override
    public SmartBlockEntity pairingOwner() {
        return this;
    }

    @Override
    public PortPairing getPairing() {
        return pairing;
    }

    @Override
    public Direction getPortFacing() {
        return getFacing();
    }

    @Override
    public Vec3 getPairFacePosition() {
        return getPortPosition();
    }

    @Override
    public boolean isPortRetracted() {
        return isRetracted();
    }

    @Override
    public boolean hasDockedConnector() {
        return coupledPos != null;
    }

    @Override
    public void destroy() {
        pairing.destroy();
        // Free the docked connector.
        final HoseConnectorBlockEntity connector = getCoupledConnector();
        // Only a connector that still points back at this port is freed.
        if (connector != null) {
            connector.setQuickConnectPos(null);
        }
        super.destroy();
    }
}
