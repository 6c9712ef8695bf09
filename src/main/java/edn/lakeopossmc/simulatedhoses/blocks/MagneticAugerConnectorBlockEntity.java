/*
 * Makes a kinetic auger connector act as a switchable magnet that couples to a matching connector
 * on another physics sub-level. Each server tick derives power from redstone or a link frequency,
 * checks any existing coupling, and, when free, scans the shared MAGNETS registry for the nearest
 * powered, opposite-polarity, unattached candidate within 10 blocks and requests a pair for it.
 * couple() records each partner's position on both entities, links their rotation, and starts a
 * fixed physics constraint. LockSmoother, driven by physicsTick between game ticks, pulls that
 * constraint's anchors together over LOCK_TICKS. The static SMOOTHING set and each entity's lock
 * and lockSmoother fields hold the state that the game tick and the physics tick share.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetBehaviour;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetMap;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.SimMagnet;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.util.SimMovementContext;

import edn.lakeopossmc.simulatedhoses.auger.MagneticAugerPair;
import edn.lakeopossmc.simulatedhoses.hose.MagnetFieldEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionfc;
import org.joml.Vector3d;

public class MagneticAugerConnectorBlockEntity extends FlexibleAugerConnectorBlockEntity
        implements SimMagnet, MenuProvider, FrequencyHolder {
    /**
     * Registry of magnet positions per level and section, shared by every instance; searchForPairs
     * scans it and pair requests go through it.
     */
    public static final MagnetMap<MagneticAugerConnectorBlockEntity> MAGNETS = new MagnetMap<>();

    /**
     * Distance in blocks from the block centre, along the flange direction, at which the magnet's
     * position is reported.
     */
    private static final double MAGNET_OFFSET = 0.4;
    /**
     * Number of game ticks a new lock takes to ease from its starting pose to the mated pose.
     */
    private static final int LOCK_TICKS = 6;
    /**
     * Number of consecutive ticks a coupled pair may have either side unpowered before it
     * decouples.
     */
    private static final int POWER_GRACE = 20;
    private static final ResourceLocation FREQUENCY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "simulatedhoses", "textures/gui/link_frequency_gui.png");
    private static final int FREQUENCY_PANEL_U = 140;
    private static final int FREQUENCY_PANEL_V = 184;
    /**
     * Magnets whose lock is still easing in; weak keys let unloaded entities drop out even if they
     * are never removed by hand.
     */
    private static final Set<MagneticAugerConnectorBlockEntity> SMOOTHING = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Position of the partner connector, kept on both sides; null when uncoupled.
     */
    @Nullable
    private BlockPos coupledPos;
    /**
     * Counts ticks in which the partner's position is loaded but no matching partner is found
     * there.
     */
    private int missingTicks;
    private int unpoweredTicks;

    @Nullable
    private FixedConstraintHandle lock;
    @Nullable
    private LockSmoother lockSmoother;

    /**
     * Distance to the best candidate found by the last scan, or Double.MAX_VALUE when none was
     * found or the magnet is coupled.
     */
    private double closestPairDistance = Double.MAX_VALUE;
    private final List<MagnetFieldEmitter> fieldEmitters = new ArrayList<>();
    private final LinkFrequency frequency = new LinkFrequency(this);

    public MagneticAugerConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new MagnetBehaviour(this, MAGNETS));
    }

    @Override
    public void tick() {
        // Client-side copies run only the base tick; power, coupling and particles are handled on
        // the server.
        super.tick();
        if (this.level.isClientSide) return;

        // Ticked before power is read so this tick's frequency state is used.
        this.frequency.tick();
        boolean powered = this.level.hasNeighborSignal(this.worldPosition) || this.frequency.isPowered();
        BlockState state = this.getBlockState();
        if (state.getValue(MagneticAugerConnectorBlock.POWERED) != powered) {
            // Flag 3 notifies neighbours and sends the new state to clients, so isPowered() reads
            // the new value from now on.
            this.level.setBlock(this.worldPosition,
                    state.setValue(MagneticAugerConnectorBlock.POWERED, powered), 3);
        }

        if (this.coupledPos != null) this.validateCoupling(powered);

        // Once the smoother has counted LOCK_TICKS game ticks, one final step at full progress
        // fixes the constraint at the mated pose, and the smoother is dropped.
        if (this.lockSmoother != null && ++this.lockSmoother.ticks >= LOCK_TICKS) {
            this.lockSmoother.step(this, 1);
            this.lockSmoother = null;
            SMOOTHING.remove(this);
        }

        // Scanning happens only while powered and free of any dock or attachment; an existing
        // coupling is handled inside searchForPairs.
        if (powered && this.getDockPos() == null && !this.hasAttachment()) {
            this.searchForPairs();
        }

        if (powered) this.spawnFieldParticles();
        // Emitters are updated even when the magnet is unpowered, so particles already spawned
        // finish their lifetime.
        for (MagnetFieldEmitter emitter : this.fieldEmitters) emitter.update();
        this.fieldEmitters.removeIf(MagnetFieldEmitter::isDone);
    }

    private void spawnFieldParticles() {
        // Roughly one tick in ten spawns a new emitter.
        if (!(this.level instanceof ServerLevel server) || this.level.random.nextFloat() >= 0.10F) return;

        // A coin flip chooses whether particles leave from the field end or from the opposite end.
        boolean flux = this.level.random.nextBoolean();
        Direction direction = flux ? this.getFieldDirection().getOpposite() : this.getFieldDirection();

        // Don't spawn particles when the base of the emitter is embedded in the wall
        BlockPos baseBlockPos = this.worldPosition.relative(direction);
        if (this.level.getBlockState(baseBlockPos).isSolidRender(this.level, baseBlockPos)) return;

        Vector3d magneticAxis = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        Vec3 scatter = VecHelper.offsetRandomly(Vec3.ZERO, this.level.random, 0.35F);
        Vector3d particleOrigin = new Vector3d(scatter.x, scatter.y, scatter.z);
        // Removes the scatter's component along the axis and then pushes the point 0.55 out along
        // it. For example, scatter (0.1, 0.2, 0.3) on axis (0, 1, 0) becomes (0.1, 0, 0.3) and
        // then (0.1, 0.55, 0.3).
        particleOrigin.fma(-magneticAxis.dot(particleOrigin), magneticAxis).fma(0.55, magneticAxis);
        SimMovementContext context = SimMovementContext.getMovementContext(this.level, Vec3.atCenterOf(this.worldPosition));
        // Converts the local offset into world space using this block's sub-level orientation and
        // global position.
        context.orientation().transform(particleOrigin);
        particleOrigin.add(context.globalPosition().x, context.globalPosition().y, context.globalPosition().z);

        Map<Vector3d, Vector3d> magnets = new HashMap<>();
        List<SimMovementContext> contexts = new ArrayList<>(MAGNETS.findNearby(context));
        contexts.add(context);
        // Collects the global position and rotated field direction of each powered magnet nearby,
        // this one included, so the emitter can follow their combined field.
        for (SimMovementContext entry : contexts) {
            if (!(this.level.getBlockEntity(entry.localBlockPos()) instanceof MagneticAugerConnectorBlockEntity magnet)
                    || !magnet.isPowered()) continue;

            Direction magnetDirection = magnet.getFieldDirection();
            Vector3d field = new Vector3d(magnetDirection.getStepX(), magnetDirection.getStepY(), magnetDirection.getStepZ());
            entry.orientation().transform(field);
            Vec3 global = entry.globalPosition();
            magnets.put(new Vector3d(global.x, global.y, global.z), field);
        }

        // Gives a lifetime of 4 to 23 ticks.
        int lifetime = 4 + (int) (20 * this.level.random.nextFloat());
        this.fieldEmitters.add(new MagnetFieldEmitter(particleOrigin, magnets, lifetime, server, flux));
    }

    private Direction getFieldDirection() {
        // The INVERTED state flips the field to point opposite the flange.
        return this.isInverted() ? this.getFlangeDirection().getOpposite() : this.getFlangeDirection();
    }

    public boolean isInverted() {
        return this.getBlockState().getValue(MagneticAugerConnectorBlock.INVERTED);
    }

    public boolean hasOppositePolarity(MagneticAugerConnectorBlockEntity other) {
        return this.isInverted() != other.isInverted();
    }

    public boolean isPowered() {
        return this.getBlockState().getValue(MagneticAugerConnectorBlock.POWERED);
    }

    @Override
    public LinkFrequency getLinkFrequency() {
        return this.frequency;
    }

    @Override
    public void setFrequencies(ItemStack first, ItemStack last) {
        // Marks the block dirty and syncs clients only when set() reports a change.
        if (this.frequency.set(first, last)) {
            this.setChanged();
            this.sendData();
        }
    }

    @Override
    public ResourceLocation getFrequencyTexture() {
        return FREQUENCY_TEXTURE;
    }

    @Override
    public int getFrequencyPanelU() {
        return FREQUENCY_PANEL_U;
    }

    @Override
    public int getFrequencyPanelV() {
        return FREQUENCY_PANEL_V;
    }

    @Override
    public Component getDisplayName() {
        return this.getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new LinkFrequencyMenu(id, inventory, this);
    }

    private void searchForPairs() {
        // When already coupled but not yet locked, asks for a pair with the current partner again
        // instead of scanning.
        if (this.coupledPos != null) {
            if (!this.isLocked()) {
                MAGNETS.tryAddPair(this.level, this.worldPosition, this.coupledPos, MagneticAugerPair::new);
            }
            return;
        }

        Map<SectionPos, HashSet<BlockPos>> sections = MAGNETS.magnetMap.get(this.level);
        if (sections == null) {
            this.closestPairDistance = Double.MAX_VALUE;
            return;
        }

        SubLevel subLevel = Sable.HELPER.getContaining(this);
        Vector3d scratch = new Vector3d();
        MagneticAugerConnectorBlockEntity bestPair = null;
        // Starting value of 10 means only candidates closer than 10 blocks can be chosen.
        double bestDistance = 10.0;

        for (HashSet<BlockPos> sectionMagnets : sections.values()) {
            for (BlockPos candidatePos : sectionMagnets) {
                if (candidatePos.equals(this.worldPosition) || !this.level.isLoaded(candidatePos)) continue;
                if (!(this.level.getBlockEntity(candidatePos) instanceof MagneticAugerConnectorBlockEntity candidate)) continue;
                // Skips candidates that are coupled, docked, attached, unpowered or of the same
                // polarity, or that sit on this magnet's own sub-level; the last test also skips a
                // candidate when both are outside any sub-level.
                if (candidate.coupledPos != null || candidate.getDockPos() != null || candidate.hasAttachment()
                        || !candidate.isPowered() || !this.hasOppositePolarity(candidate)
                        || Sable.HELPER.getContaining(candidate) == subLevel) continue;
                // Distance comes from the relative flange offset computed by MagneticAugerPair,
                // not from the block positions.
                double distance = MagneticAugerPair.getRelativeFlangePosition(this, candidate, scratch).length();
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestPair = candidate;
                }
            }
        }

        if (bestPair != null) {
            MAGNETS.tryAddPair(this.level, this.worldPosition, bestPair.worldPosition, MagneticAugerPair::new);
        }
        this.closestPairDistance = bestPair == null ? Double.MAX_VALUE : bestDistance;
    }

    private void validateCoupling(boolean powered) {
        MagneticAugerConnectorBlockEntity partner = this.getCoupledPartner();
        // While the partner's chunk is unloaded the counter does not advance, so only a loaded but
        // missing or non-reciprocal partner decouples after 100 ticks. Any constraint is removed
        // at once either way.
        if (partner == null) {
            this.removeLock();
            if (this.level.isLoaded(this.coupledPos) && ++this.missingTicks >= 100) {
                this.decouple();
            }
            return;
        }

        this.missingTicks = 0;
        // Polarities must still differ and neither side may be docked; otherwise the pair is
        // broken right away.
        boolean complementary = this.hasOppositePolarity(partner) && this.getDockPos() == null && partner.getDockPos() == null;
        if (!complementary) {
            this.decouple();
            return;
        }
        if (powered && partner.isPowered()) {
            this.unpoweredTicks = 0;
            // Clears handles the physics side has already invalidated, so isLocked can report
            // false and a lock can be built again.
            this.dropDeadLock();
            partner.dropDeadLock();
            if (!this.isLocked()) {
                // An unlocked pair whose flanges are more than one block apart is treated as
                // separated.
                if (MagneticAugerPair.getRelativeFlangePosition(this, partner, new Vector3d()).lengthSquared() > 1) {
                    this.decouple();
                    return;
                }
                // Only the partner with the lower position builds the lock, so each pair gets one
                // constraint; it is built instantly because this path restores a lost lock.
                if (this.worldPosition.compareTo(partner.worldPosition) < 0) {
                    createLock(this, partner, true);
                }
            }
            return;
        }
        // Counts only while either side is unpowered; the counter is reset whenever both are
        // powered.
        if (++this.unpoweredTicks >= POWER_GRACE) this.decouple();
    }

    public static void couple(MagneticAugerConnectorBlockEntity first, MagneticAugerConnectorBlockEntity second) {
        first.setCoupled(second);
        second.setCoupled(first);
        // A fresh coupling eases in through the smoother instead of snapping into place.
        createLock(first, second, false);
        KineticLinks.relink(first.level, first.worldPosition, second.worldPosition);
        Vector3d flange = first.worldFlangePosition();
        // Docking sound plays at the first flange with a pitch between 1.1 and 1.3.
        first.level.playSound(null, flange.x, flange.y, flange.z, SimSoundEvents.DOCKING_CONNECTOR_DOCKS.event(),
                SoundSource.BLOCKS, 1, 1.1F + first.level.random.nextFloat() * 0.2F);
    }

    private void setCoupled(MagneticAugerConnectorBlockEntity other) {
        this.coupledPos = other.worldPosition;
        this.closestPairDistance = Double.MAX_VALUE;
        this.setChanged();
    }

    public void decouple() {
        // The partner is looked up before clearing, since the lookup needs coupledPos to be set on
        // both sides.
        MagneticAugerConnectorBlockEntity partner = this.getCoupledPartner();
        BlockPos previous = this.coupledPos;
        // The kinetic network is notified before the link disappears and rebuilt after it, using
        // the saved previous position.
        KineticLinks.beforeUnlink(this.level, this.worldPosition, previous);
        this.clearCoupling();
        if (partner != null) partner.clearCoupling();
        KineticLinks.relink(this.level, this.worldPosition, previous);
        if (this.level != null && !this.level.isClientSide) {
            Vector3d flange = this.worldFlangePosition();
            this.level.playSound(null, flange.x, flange.y, flange.z, SoundEvents.NETHERITE_BLOCK_FALL,
                    SoundSource.BLOCKS, 0.4F, 0.75F);
        }
    }

    private void clearCoupling() {
        this.missingTicks = 0;
        this.unpoweredTicks = 0;
        this.removeLock();
        this.coupledPos = null;
        this.closestPairDistance = Double.MAX_VALUE;
        this.setChanged();
    }

    public boolean isCoupled() {
        return this.coupledPos != null;
    }

    /**
     * The pair counts as locked if either side holds a live constraint or a smoother in progress.
     */
    public boolean isLocked() {
        this.dropDeadLock();
        if (this.lock != null || this.lockSmoother != null) return true;
        MagneticAugerConnectorBlockEntity partner = this.getCoupledPartner();
        if (partner == null) return false;
        partner.dropDeadLock();
        return partner.lock != null || partner.lockSmoother != null;
    }

    @Nullable
    public MagneticAugerConnectorBlockEntity getCoupledPartner() {
        if (this.coupledPos == null || this.level == null || !this.level.isLoaded(this.coupledPos)) return null;
        // A partner counts only if it points back at this block, so a one-sided record returns
        // null.
        if (!(this.level.getBlockEntity(this.coupledPos) instanceof MagneticAugerConnectorBlockEntity partner)
                || partner.isRemoved() || !Objects.equals(partner.coupledPos, this.worldPosition)) return null;
        return partner;
    }

    public double getClosestPairDistance() {
        return this.closestPairDistance;
    }

    @Override
    public boolean isHeld() {
        return super.isHeld() || this.coupledPos != null;
    }

    @Override
    public boolean isSettled() {
        // A coupled magnet is settled only once its pair has a lock.
        return super.isSettled() && (this.coupledPos == null || this.isLocked());
    }

    private static void createLock(MagneticAugerConnectorBlockEntity first, MagneticAugerConnectorBlockEntity second, boolean instant) {
        if (!(first.level instanceof ServerLevel)) return;

        ServerSubLevel firstSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(first);
        ServerSubLevel secondSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(second);
        // No constraint is made within one sub-level, including when both are outside any
        // sub-level.
        if (firstSubLevel == secondSubLevel) return;

        // Swaps the pair so the constraint owner is always on a sub-level; the other side may be
        // the world, with identity orientation.
        if (firstSubLevel == null) {
            MagneticAugerConnectorBlockEntity swap = first; first = second; second = swap;
            firstSubLevel = secondSubLevel; secondSubLevel = null;
        }

        Quaterniond firstOrientation = new Quaterniond(firstSubLevel.logicalPose().orientation());
        Quaterniond secondOrientation = secondSubLevel == null ? new Quaterniond()
                : new Quaterniond(secondSubLevel.logicalPose().orientation());
        // Current world offset from the second flange to the first, rotated into the second's
        // local frame.
        Vector3d targetOffset = first.worldFlangePosition().sub(second.worldFlangePosition());
        secondOrientation.transformInverse(targetOffset);
        // premul makes this the first orientation's inverse times the second's, which is the
        // second's rotation as seen from the first.
        Quaterniond initialOrientation = new Quaterniond(secondOrientation)
                .premul(firstOrientation.conjugate(new Quaterniond()));
        Quaterniond targetOrientation = FluidQuickConnectBlockEntity.matingOrientation(
                initialOrientation, first.getFlangeDirection(), second.getFlangeDirection());

        second.removeLock();
        first.removeLock();
        // The smoother lives on the first magnet, which therefore owns the constraint.
        first.lockSmoother = new LockSmoother(second.worldPosition, targetOffset, initialOrientation, targetOrientation);
        // A step at 0 makes a constraint that holds the current pose; a step at 1 goes straight to
        // the mated pose.
        first.lockSmoother.step(first, instant ? 1 : 0);
        if (instant) {
            first.lockSmoother = null;
        } else {
            SMOOTHING.add(first);
        }
    }

    private static final class LockSmoother {
        private final BlockPos partnerPos;
        private final Vector3d initialOffset;
        private final Quaterniond initialOrientation;
        private final Quaterniond targetOrientation;
        private int ticks;

        private LockSmoother(BlockPos partnerPos, Vector3d initialOffset,
                             Quaterniond initialOrientation, Quaterniond targetOrientation) {
            this.partnerPos = partnerPos;
            this.initialOffset = initialOffset;
            this.initialOrientation = initialOrientation;
            this.targetOrientation = targetOrientation;
        }

        /**
         * Rebuilds the constraint for the given progress in [0, 1]; it does nothing if the partner
         * is gone, this magnet has no sub-level, both share one, or there is no container.
         */
        private void step(MagneticAugerConnectorBlockEntity self, double progress) {
            if (!(self.level instanceof ServerLevel level)
                    || !(level.getBlockEntity(this.partnerPos) instanceof MagneticAugerConnectorBlockEntity partner)) return;

            ServerSubLevel selfSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(self);
            ServerSubLevel partnerSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(partner);
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (selfSubLevel == null || selfSubLevel == partnerSubLevel || container == null) return;

            // Position eases in quadratically and orientation moves twice as fast: at progress 0.5
            // position is 0.25 and orientation 0.5, and orientation finishes once progress passes
            // about 0.707.
            double positionProgress = Mth.clamp(progress * progress, 0, 1);
            double orientationProgress = Mth.clamp(positionProgress * 2, 0, 1);
            Vec3 selfFlange = self.getFlangePosition();
            Vec3 partnerFlange = partner.getFlangePosition();
            Vector3d selfLocal = new Vector3d(selfFlange.x, selfFlange.y, selfFlange.z);
            // At progress 0 the partner anchor is moved by the whole starting offset, so it falls
            // on the current first flange and the constraint starts satisfied; at 1 the two
            // flanges coincide.
            Vector3d partnerLocal = new Vector3d(partnerFlange.x, partnerFlange.y, partnerFlange.z)
                    .fma(1 - positionProgress, this.initialOffset);
            Quaterniond orientation = this.initialOrientation.slerp(this.targetOrientation, orientationProgress, new Quaterniond());
            // The previous constraint is removed before a new one is added, so only one handle is
            // live.
            self.removeConstraint();
            self.lock = (FixedConstraintHandle) container.physicsSystem().getPipeline().addConstraint(selfSubLevel, partnerSubLevel,
                    new FixedConstraintConfiguration(selfLocal, partnerLocal, orientation));
        }
    }

    public static void physicsTick(SubLevelPhysicsSystem physicsSystem) {
        if (SMOOTHING.isEmpty()) return;
        double partialTicks = physicsSystem.getPartialPhysicsTick();
        // Loops over a copy because finished or removed magnets are taken out of the set inside
        // the loop.
        for (MagneticAugerConnectorBlockEntity magnet : List.copyOf(SMOOTHING)) {
            LockSmoother smoother = magnet.lockSmoother;
            if (smoother == null || magnet.isRemoved()) {
                SMOOTHING.remove(magnet);
                continue;
            }
            if (magnet.level == physicsSystem.getLevel()) {
                // Progress between game ticks adds the partial physics tick: 3 ticks plus 0.5
                // gives 3.5 / 6, about 0.583.
                smoother.step(magnet, (smoother.ticks + partialTicks) / LOCK_TICKS);
            }
        }
    }

    /**
     * Full teardown: stops easing, leaves the smoothing set and removes the physics constraint.
     */
    private void removeLock() {
        this.lockSmoother = null;
        SMOOTHING.remove(this);
        this.removeConstraint();
    }

    private void removeConstraint() {
        if (this.lock != null) {
            if (this.lock.isValid()) this.lock.remove();
            this.lock = null;
        }
    }

    private void dropDeadLock() {
        // Forgets a handle the physics side no longer keeps, without trying to remove it.
        if (this.lock != null && !this.lock.isValid()) this.lock = null;
    }

    @Override
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours) {
        super.addPropagationLocations(block, state, neighbours);
        // Adds the partner as a kinetic neighbour so rotation can spread across the coupling when
        // the partner is loaded.
        if (this.coupledPos != null && this.level.isLoaded(this.coupledPos)) {
            neighbours.add(this.coupledPos);
        }
        return neighbours;
    }

    @Override
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo,
                                     BlockPos diff, boolean connectedViaAxes, boolean connectedViaCogs) {
        // The special ratio applies only to a reciprocally coupled partner.
        if (target instanceof MagneticAugerConnectorBlockEntity other
                && other.getBlockPos().equals(this.coupledPos) && this.worldPosition.equals(other.coupledPos)) {
            // Ratio is the negated product of the two facings' axis signs: two positive facings
            // give -1, and opposite signs give 1.
            return -this.getFacing().getAxisDirection().getStep() * other.getFacing().getAxisDirection().getStep();
        }
        return super.propagateRotationTo(target, stateFrom, stateTo, diff, connectedViaAxes, connectedViaCogs);
    }

    @Override
    public Quaternionfc getOrientation() {
        return this.getFlangeDirection().getRotation();
    }

    @Override
    public SubLevel getLatestSubLevel() {
        return Sable.HELPER.getContaining(this);
    }

    @Override
    public Vec3 getMagnetPosition() {
        Direction direction = this.getFlangeDirection();
        return Vec3.atCenterOf(this.worldPosition).add(
                direction.getStepX() * MAGNET_OFFSET,
                direction.getStepY() * MAGNET_OFFSET,
                direction.getStepZ() * MAGNET_OFFSET);
    }

    @Override
    public Vector3d setMagneticMoment(Vector3d moment) {
        Direction direction = this.getFlangeDirection();
        // Unit flange vector scaled by the square root of 1000, about 31.6; the INVERTED state
        // does not affect it.
        return moment.set(direction.getStepX(), direction.getStepY(), direction.getStepZ()).mul(Math.sqrt(1000));
    }

    @Override
    public boolean magnetActive() {
        // The magnet stops pulling once locked, docked or attached, so an existing lock is left to
        // the constraint.
        return !this.isRemoved() && this.isPowered() && !this.isLocked()
                && this.getDockPos() == null && !this.hasAttachment();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (this.coupledPos != null) tag.put("MagnetCoupledTo", NbtUtils.writeBlockPos(this.coupledPos));
        this.frequency.write(tag, registries);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing tag clears coupledPos, so a synced uncoupling also reaches clients.
        this.coupledPos = tag.contains("MagnetCoupledTo")
                ? NbtUtils.readBlockPos(tag, "MagnetCoupledTo").orElse(null) : null;
        this.frequency.read(tag, registries);
    }

    @Override
    public void invalidate() {
        // Removes the constraint and leaves the frequency network when the entity is invalidated.
        super.invalidate();
        this.removeLock();
        this.frequency.leave();
    }
}
