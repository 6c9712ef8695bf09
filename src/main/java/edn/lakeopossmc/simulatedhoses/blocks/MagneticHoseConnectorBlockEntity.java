/*
 * Runs a powered magnetic hose connector on the server. Each tick it works out power from
 * redstone, a powered winch at the rope's start, or a link frequency. While powered and free, it
 * looks through the shared magnet registry for the nearest powered magnet of opposite polarity on
 * a different sub-level and hands that pair to the registry. couple() records each side's partner
 * position and sub-level id, then starts a fixed physics constraint. That constraint is eased into
 * place by a LockSmoother, which is stepped from the physics tick and finished by tick() after
 * LOCK_TICKS. validateCoupling undocks on a lost partner, a polarity change, tip drift while
 * unlocked, or sustained loss of power, and write/read persist the coupling and frequency.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetBehaviour;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetMap;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.SimMagnet;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.util.SimMathUtils;
import dev.simulated_team.simulated.util.SimMovementContext;

import edn.lakeopossmc.simulatedhoses.hose.HoseEndpoint;
import edn.lakeopossmc.simulatedhoses.hose.MagnetFieldEmitter;
import edn.lakeopossmc.simulatedhoses.hose.MagneticHosePair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionfc;
import org.joml.Vector3d;

public class MagneticHoseConnectorBlockEntity extends HoseConnectorBlockEntity
        implements SimMagnet, MenuProvider, FrequencyHolder {

    /**
     * Registry shared by every instance, passed to each one's MagnetBehaviour; searchForPairs
     * reads its per-level section map, and spawnFieldParticles asks it for nearby magnets.
     */
    public static final MagnetMap<MagneticHoseConnectorBlockEntity> MAGNETS = new MagnetMap<>();

    /**
     * Distances from the block centre along the base direction: 0.5 lands on the block face where
     * tips meet, and 0.4 sits just inside it.
     */
    private static final double TIP_OFFSET = 0.5;
    private static final double MAGNET_OFFSET = 0.4;
    /**
     * Server ticks over which a new lock eases in; tick() forces the final step once the
     * smoother's counter reaches this.
     */
    private static final int LOCK_TICKS = 6;
    // Ticks a coupling survives while either side is unpowered.
    private static final int POWER_GRACE = 20;

    private static final ResourceLocation FREQUENCY_TEXTURE = ResourceLocation.fromNamespaceAndPath("simulatedhoses", "textures/gui/link_frequency_gui.png");
    /**
     * Horizontal texture offset of the frequency panel; its vertical offset is 0.
     */
    private static final int FREQUENCY_PANEL_U = 140;

    @Nullable
    private BlockPos coupledPos;
    @Nullable
    private UUID coupledSubLevelId;
    @Nullable
    private FixedConstraintHandle lock;
    @Nullable
    private LockSmoother lockSmoother;
    /**
     * Tip distance to the best candidate found by the last search; Double.MAX_VALUE when none was
     * found or once coupled.
     */
    private double closestPairDistance = Double.MAX_VALUE;
    private final List<MagnetFieldEmitter> fieldEmitters = new ArrayList<>();
    private final LinkFrequency frequency = new LinkFrequency(this);
    /**
     * Consecutive ticks in which the pair was not both powered; reset when both are powered again.
     */
    private int unpoweredTicks;

    public MagneticHoseConnectorBlockEntity(final BlockEntityType<?> type, final BlockPos blockPos, final BlockState blockState) {
        super(type, blockPos, blockState);
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new MagnetBehaviour<>(this, MAGNETS));
    }

    /**
     * Order matters. The frequency is ticked before power is read so its state is current.
     * Validation runs before searching, so a pair undocked this tick can be searched for again at
     * once. Emitters keep updating while unpowered, so existing particles still finish.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level.isClientSide) {
            return;
        }

        this.frequency.tick();

        // Powered by redstone, a powered winch holding the hose, or a linked frequency.
        final boolean powered = this.level.hasNeighborSignal(this.worldPosition) || this.isPoweredByWinch() || this.frequency.isPowered();
        final BlockState state = this.getBlockState();
        if (state.getValue(MagneticHoseConnectorBlock.POWERED) != powered) {
            // Flag 3 updates neighbours and sends the new state to clients.
            this.level.setBlock(this.worldPosition, state.setValue(MagneticHoseConnectorBlock.POWERED, powered), 3);
        }

        if (this.coupledPos != null) {
            this.validateCoupling(powered);
        }

        // The counter is pre-incremented, so a smoother made during one tick gets its final step
        // with progress 1.0 on the sixth tick after and is then dropped; between those, the
        // physics tick feeds partial progress.
        if (this.lockSmoother != null && ++this.lockSmoother.ticks >= LOCK_TICKS) {
            this.lockSmoother.step(this, 1.0);
            this.lockSmoother = null;
        }

        // A connector holding a quick-connect hose or a nozzle never searches, and the search also
        // skips such candidates.
        if (powered && this.getQuickConnectPos() == null && !this.hasNozzle()) {
            this.searchForPairs();
        }

        if (powered) {
            this.spawnFieldParticles();
        }

        for (final MagnetFieldEmitter emitter : this.fieldEmitters) {
            emitter.update();
        }
        this.fieldEmitters.removeIf(MagnetFieldEmitter::isDone);
    }

    private void spawnFieldParticles() {
        // About one tick in ten spawns an emitter; client-side levels spawn none.
        if (!(this.level instanceof final ServerLevel serverLevel) || this.level.random.nextFloat() >= 0.1f) {
            return;
        }

        // Picks either pole at random, and the chosen polarity is passed on to the emitter.
        final boolean negative = this.level.random.nextBoolean();
        final Direction pole = negative ? this.getFieldDirection().getOpposite() : this.getFieldDirection();
        final BlockPos ahead = this.worldPosition.relative(pole);
        // No particles when the pole faces a solid block.
        if (this.level.getBlockState(ahead).isSolidRender(this.level, ahead)) {
            return;
        }

        final Vector3d normal = new Vector3d(pole.getStepX(), pole.getStepY(), pole.getStepZ());
        final Vec3 scatter = VecHelper.offsetRandomly(Vec3.ZERO, this.level.random, 0.35f);
        final Vector3d start = new Vector3d(scatter.x, scatter.y, scatter.z);
        // Removes the scatter's component along the pole normal, then pushes 0.55 outward so the
        // start sits just past the face. Example: pole UP, scatter (0.1, 0.2, -0.3) becomes (0.1,
        // 0, -0.3) and then (0.1, 0.55, -0.3).
        start.fma(-normal.dot(start), normal).fma(0.55, normal);

        final SimMovementContext context = SimMovementContext.getMovementContext(this.level, Vec3.atCenterOf(this.worldPosition));
        // Takes the block-relative start into world space using the block's movement context, so
        // magnets on moving sub-levels emit from their actual position.
        context.orientation().transform(start);
        start.add(context.globalPosition().x, context.globalPosition().y, context.globalPosition().z);

        // World position to world-space moment for each powered magnet, this one included via the
        // added context. Two magnets at the same position would leave one entry.
        final Map<Vector3d, Vector3d> magnets = new HashMap<>();
        final List<SimMovementContext> nearby = new ArrayList<>(MAGNETS.findNearby(context));
        nearby.add(context);
        for (final SimMovementContext other : nearby) {
            if (this.level.getBlockEntity(other.localBlockPos()) instanceof final MagneticHoseConnectorBlockEntity magnet && magnet.isPowered()) {
                final Direction direction = magnet.getFieldDirection();
                final Vector3d moment = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
                other.orientation().transform(moment);
                final Vec3 at = other.globalPosition();
                magnets.put(new Vector3d(at.x, at.y, at.z), moment);
            }
        }

        // nextFloat is below 1, so the truncated term is 0 to 19 and the lifetime is 4 to 23
        // ticks.
        final int lifetime = 4 + (int) (20 * this.level.random.nextFloat());
        this.fieldEmitters.add(new MagnetFieldEmitter(start, magnets, lifetime, serverLevel, negative));
    }

    private Direction getFieldDirection() {
        // INVERTED flips the pole used for particles.
        return this.isInverted() ? this.getBaseDirection().getOpposite() : this.getBaseDirection();
    }

    public boolean isInverted() {
        return this.getBlockState().getValue(MagneticHoseConnectorBlock.INVERTED);
    }

    public boolean hasOppositePolarity(final MagneticHoseConnectorBlockEntity other) {
        // Polarity is only the INVERTED flag, so two uninverted magnets never pair.
        return this.isInverted() != other.isInverted();
    }

    public boolean isPowered() {
        return this.getBlockState().getValue(MagneticHoseConnectorBlock.POWERED);
    }

    /**
     * Counts as winch power only when this holder does not own the rope. The strand's START
     * attachment must be loaded and be a powered HoseWinchBlockEntity.
     */
    private boolean isPoweredByWinch() {
        if (this.hoseHolder.ownsRope()) {
            return false;
        }
        final ServerRopeStrand strand = this.hoseHolder.getAttachedStrand();
        if (strand == null) {
            return false;
        }
        final RopeAttachment start = strand.getAttachment(RopeAttachmentPoint.START);
        if (start == null || !this.level.isLoaded(start.blockAttachment())) {
            return false;
        }
        return this.level.getBlockEntity(start.blockAttachment()) instanceof final HoseWinchBlockEntity winch && winch.isPowered();
    }

    @Override
    public LinkFrequency getLinkFrequency() {
        return this.frequency;
    }

    @Override
    public void setFrequencies(final ItemStack first, final ItemStack last) {
        // Marks changed and syncs to clients only when set reports a change.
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
        return 0;
    }

    @Override
    public Component getDisplayName() {
        return this.getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inventory, final Player player) {
        return new LinkFrequencyMenu(id, inventory, this);
    }

    /**
     * When already coupled but not yet locked, this resubmits the existing pair instead of
     * scanning. With no magnets registered for this level, the recorded distance is cleared.
     */
    private void searchForPairs() {
        if (this.coupledPos != null) {
            if (!this.isLocked()) {
                MAGNETS.tryAddPair(this.level, this.worldPosition, this.coupledPos, MagneticHosePair::new);
            }
            return;
        }

        final Map<SectionPos, HashSet<BlockPos>> sections = MAGNETS.magnetMap.get(this.level);
        if (sections == null) {
            this.closestPairDistance = Double.MAX_VALUE;
            return;
        }

        final SubLevel subLevel = Sable.HELPER.getContaining(this);
        // Candidates must lie strictly closer than 10 blocks tip to tip, because closest starts at
        // the range and the test is strict.
        final double range = 10.0;
        final Vector3d relative = new Vector3d();
        MagneticHoseConnectorBlockEntity best = null;
        double closest = range;
        for (final HashSet<BlockPos> positions : sections.values()) {
            for (final BlockPos pos : positions) {
                // Skips itself, unloaded positions, other block entities, magnets already coupled,
                // and those holding a quick-connect hose or nozzle.
                if (pos.equals(this.worldPosition) || !this.level.isLoaded(pos)
                        || !(this.level.getBlockEntity(pos) instanceof final MagneticHoseConnectorBlockEntity magnet)
                        || magnet.coupledPos != null || magnet.getQuickConnectPos() != null || magnet.hasNozzle()) {
                    continue;
                }
                // Only powered magnets of opposite polarity on another sub-level can pair.
                if (!magnet.isPowered() || !this.hasOppositePolarity(magnet) || Sable.HELPER.getContaining(magnet) == subLevel) {
                    continue;
                }
                // The scratch vector is reused for every candidate; only its length is kept.
                final double distance = MagneticHosePair.getRelativeTipPosition(this, magnet, relative).length();
                if (distance < closest) {
                    closest = distance;
                    best = magnet;
                }
            }
        }

        if (best != null) {
            MAGNETS.tryAddPair(this.level, this.worldPosition, best.worldPosition, MagneticHosePair::new);
        }
        this.closestPairDistance = best != null ? closest : Double.MAX_VALUE;
    }

    private void validateCoupling(final boolean powered) {
        // Both sides call this each tick, so each side reaches the same verdict independently.
        final MagneticHoseConnectorBlockEntity partner = this.getCoupledPartner();
        // A missing partner or matching polarity undocks at once.
        if (partner == null || !this.hasOppositePolarity(partner)) {
            this.decouple();
            return;
        }

        if (powered && partner.isPowered()) {
            this.unpoweredTicks = 0;
            // While unlocked, tips more than 1 block apart undock the pair. Otherwise only the
            // side with the lower BlockPos builds the lock instantly, so the two sides never both
            // create one.
            if (!this.isLocked()) {
                final double limit = 1.0;
                if (MagneticHosePair.getRelativeTipPosition(this, partner, new Vector3d()).lengthSquared() > limit * limit) {
                    this.decouple();
                } else if (this.worldPosition.compareTo(partner.worldPosition) < 0) {
                    createLock(this, partner, true);
                }
            }
            return;
        }

        // With POWER_GRACE 20, twenty consecutive ticks without both sides powered undock the
        // pair.
        if (++this.unpoweredTicks >= POWER_GRACE) {
            this.unpoweredTicks = 0;
            this.decouple();
        }
    }

    /**
     * Links both sides, then starts an eased lock at progress 0. The docking sound's pitch is
     * randomised between 1.1 and 1.3.
     */
    public static void couple(final MagneticHoseConnectorBlockEntity first, final MagneticHoseConnectorBlockEntity second) {
        first.setCoupled(second);
        second.setCoupled(first);
        createLock(first, second, false);
        final Vec3 at = first.getWorldBasePosition();
        first.level.playSound(null, at.x, at.y, at.z, SimSoundEvents.DOCKING_CONNECTOR_DOCKS.event(),
                SoundSource.BLOCKS, 1.0f, 1.1f + first.level.random.nextFloat() * 0.2f);
    }

    /**
     * Also syncs to clients so they see the new coupling.
     */
    private void setCoupled(final MagneticHoseConnectorBlockEntity other) {
        final SubLevel otherSubLevel = Sable.HELPER.getContaining(other);
        this.coupledPos = other.worldPosition;
        this.coupledSubLevelId = otherSubLevel != null ? otherSubLevel.getUniqueId() : null;
        this.closestPairDistance = Double.MAX_VALUE;
        this.sendData();
    }

    /**
     * Needs a server level and two different sub-levels; two world-placed blocks both give null
     * and return early. If only the first is off a sub-level, the pair is swapped so first always
     * has one and second may be the world.
     */
    private static void createLock(MagneticHoseConnectorBlockEntity first, MagneticHoseConnectorBlockEntity second,
            final boolean instant) {
        if (!(first.level instanceof ServerLevel)) {
            return;
        }
        ServerSubLevel subLevelA = (ServerSubLevel) Sable.HELPER.getContaining(first);
        ServerSubLevel subLevelB = (ServerSubLevel) Sable.HELPER.getContaining(second);
        if (subLevelA == subLevelB) {
            return;
        }
        if (subLevelA == null) {
            final var swap = first;
            first = second;
            second = swap;
            subLevelA = subLevelB;
            subLevelB = null;
        }

        final Quaterniond orientationA = new Quaterniond(subLevelA.logicalPose().orientation());
        final Quaterniond orientationB = subLevelB == null ? new Quaterniond()
                : new Quaterniond(subLevelB.logicalPose().orientation());
        final Vector3d offset = MagneticHosePair.getRelativeTipPosition(first, second, new Vector3d());
        // Expresses the tip offset in the second sub-level's frame; with no second sub-level the
        // identity rotation leaves it unchanged.
        orientationB.transformInverse(offset);
        // Current relative orientation, and the grid-aligned one the lock eases towards.
        final Quaterniond relativeOrientation = new Quaterniond(orientationB).premul(orientationA.conjugate(new Quaterniond()));
        final Quaterniond targetOrientation = SimMathUtils.clampQuaternionToGrid(relativeOrientation,
                SimMathUtils.GridQuats.ALL, new Quaterniond());
        // Clears any constraint and smoother on the second side, so the new lock lives only on
        // first; first's old constraint is replaced inside step.
        second.removeLock();
        second.lockSmoother = null;
        first.lockSmoother = new LockSmoother(second.worldPosition, offset, relativeOrientation, targetOrientation);
        // An instant lock applies the final state in one step and keeps no smoother.
        first.lockSmoother.step(first, instant ? 1.0 : 0.0);
        if (instant) {
            first.lockSmoother = null;
        }
    }

    /**
     * Remembers the partner, the starting tip offset and orientation, and the grid-snapped target
     * orientation. tick() counts its ticks.
     */
    private static final class LockSmoother {
        private final BlockPos partnerPos;
        private final Vector3d initialOffset;
        private final Quaterniond initialOrientation;
        private final Quaterniond targetOrientation;
        private int ticks;

        private LockSmoother(final BlockPos partnerPos, final Vector3d initialOffset, final Quaterniond initialOrientation, final Quaterniond targetOrientation) {
            this.partnerPos = partnerPos;
            this.initialOffset = initialOffset;
            this.initialOrientation = initialOrientation;
            this.targetOrientation = targetOrientation;
        }

        /**
         * Progress is squared, so motion starts slowly. Rotation runs twice as fast, reaching the
         * target when lerp is 0.5, at progress about 0.71. Example progress 0.5: lerp 0.25,
         * rotationLerp 0.5, so anchor B keeps 0.75 of the initial offset. At progress 1 anchor B
         * matches the partner tip. Each call replaces the previous constraint.
         */
        private void step(final MagneticHoseConnectorBlockEntity owner, final double progress) {
            if (!(owner.level instanceof final ServerLevel level) || !(level.getBlockEntity(this.partnerPos) instanceof final MagneticHoseConnectorBlockEntity partner)) {
                return;
            }

            final ServerSubLevel subLevelA = (ServerSubLevel) Sable.HELPER.getContaining(owner);
            final ServerSubLevel subLevelB = (ServerSubLevel) Sable.HELPER.getContaining(partner);
            final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // The owner must be on a sub-level different from the partner's; a null partner
            // sub-level ties the constraint to the world.
            if (subLevelA == null || subLevelA == subLevelB || container == null) {
                return;
            }

            final double lerp = Mth.clamp(progress * progress, 0.0, 1.0);
            final double rotationLerp = Mth.clamp(lerp * 2.0, 0.0, 1.0);
            final Vector3d anchorA = JOMLConversion.toJOML(owner.getTipPosition());
            final Vector3d anchorB = JOMLConversion.toJOML(partner.getTipPosition()).fma(1.0 - lerp, this.initialOffset);
            final Quaterniond orientation = this.initialOrientation.slerp(this.targetOrientation, rotationLerp, new Quaterniond());
            owner.removeConstraint();
            owner.lock = (FixedConstraintHandle) container.physicsSystem().getPipeline().addConstraint(
                    subLevelA, subLevelB, new FixedConstraintConfiguration(anchorA, anchorB, orientation));
        }
    }

    /**
     * Feeds in-between progress from whole ticks plus the physics partial tick. Example: ticks 3,
     * partial 0.5 gives (3 + 0.5) / 6, about 0.58.
     */
    public void sable$physicsTick(final ServerSubLevel subLevel, final RigidBodyHandle handle, final double timeStep) {
        final LockSmoother smoother = this.lockSmoother;
        if (smoother == null || !(this.level instanceof final ServerLevel level)) {
            return;
        }

        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        final double partial = container != null ? container.physicsSystem().getPartialPhysicsTick() : 0.0;
        smoother.step(this, (smoother.ticks + partial) / LOCK_TICKS);
    }

    public void decouple() {
        // The partner must be fetched before clearing, because lookup depends on coupledPos.
        final MagneticHoseConnectorBlockEntity partner = this.getCoupledPartner();
        this.clearCoupling();
        if (partner != null) {
            partner.clearCoupling();
        }
        // The undock sound plays once, from the side that called this, and only on the server.
        if (this.level != null && !this.level.isClientSide) {
            final Vec3 at = this.getWorldBasePosition();
            this.level.playSound(null, at.x, at.y, at.z, SoundEvents.NETHERITE_BLOCK_FALL, SoundSource.BLOCKS, 0.4f, 0.75f);
        }
    }

    private void clearCoupling() {
        this.removeLock();
        this.coupledPos = null;
        this.coupledSubLevelId = null;
        this.closestPairDistance = Double.MAX_VALUE;
        // Removed entities skip the sync.
        if (this.level != null && !this.level.isClientSide && !this.isRemoved()) {
            this.sendData();
        }
    }

    private void removeLock() {
        this.lockSmoother = null;
        this.removeConstraint();
    }

    // Drops only the physics constraint; the coupling itself is kept.
    private void removeConstraint() {
        if (this.lock != null) {
            this.lock.remove();
            this.lock = null;
        }
    }

    public boolean isCoupled() {
        return this.coupledPos != null;
    }

    /**
     * True when either side holds the constraint, because only one side creates it.
     */
    public boolean isLocked() {
        if (this.lock != null) {
            return true;
        }
        final MagneticHoseConnectorBlockEntity partner = this.getCoupledPartner();
        return partner != null && partner.lock != null;
    }

    @Nullable
    public MagneticHoseConnectorBlockEntity getCoupledPartner() {
        // Returns null when unloaded, when the block is not a magnet connector, or when the
        // coupling is not mutual.
        if (this.coupledPos == null || this.level == null || !this.level.isLoaded(this.coupledPos)) {
            return null;
        }
        if (this.level.getBlockEntity(this.coupledPos) instanceof final MagneticHoseConnectorBlockEntity partner && Objects.equals(partner.coupledPos, this.worldPosition)) {
            return partner;
        }
        return null;
    }

    @Override
    @Nullable
    public HoseEndpoint getCoupledEndpoint() {
        final MagneticHoseConnectorBlockEntity partner = this.getCoupledPartner();
        // Falls back to the inherited endpoint when there is no magnetic partner.
        return partner != null ? partner : super.getCoupledEndpoint();
    }

    @Override
    public boolean isCoupledElsewhere() {
        return this.isCoupled();
    }

    public double getClosestPairDistance() {
        return this.closestPairDistance;
    }

    public Direction getBaseDirection() {
        return this.getBlockState().getValue(MagneticHoseConnectorBlock.FACING).getOpposite();
    }

    /**
     * Maps facing and the axis flag to a direction perpendicular to the facing. Example: facing
     * NORTH with the flag set gives EAST.
     */
    public Direction getRedSlotDirection() {
        final BlockState state = this.getBlockState();
        final boolean alongFirst = state.getValue(MagneticHoseConnectorBlock.AXIS_ALONG_FIRST_COORDINATE);
        return switch (state.getValue(MagneticHoseConnectorBlock.FACING)) {
            case DOWN, UP -> alongFirst ? Direction.WEST : Direction.NORTH;
            case NORTH -> alongFirst ? Direction.EAST : Direction.UP;
            case SOUTH -> alongFirst ? Direction.WEST : Direction.UP;
            case EAST -> alongFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alongFirst ? Direction.UP : Direction.NORTH;
        };
    }

    public Vec3 getWorldBasePosition() {
        // Takes the tip point, not the block centre, into world space through the containing
        // sub-level's pose; without a sub-level it is already in world space.
        final Vec3 local = this.getTipPosition();
        final SubLevel subLevel = this.getLatestSubLevel();
        return subLevel != null ? subLevel.logicalPose().transformPosition(local) : local;
    }

    public Quaternionfc getOrientation() {
        return this.getBaseDirection().getRotation();
    }

    public SubLevel getLatestSubLevel() {
        return Sable.HELPER.getContaining(this);
    }

    public Vec3 getMagnetPosition() {
        return this.alongBase(MAGNET_OFFSET);
    }

    public Vec3 getTipPosition() {
        return this.alongBase(TIP_OFFSET);
    }

    /**
     * Example: base UP at block (0, 0, 0) and distance 0.5 give (0.5, 1.0, 0.5).
     */
    private Vec3 alongBase(final double distance) {
        final Direction base = this.getBaseDirection();
        return Vec3.atCenterOf(this.worldPosition).add(
                base.getStepX() * distance,
                base.getStepY() * distance,
                base.getStepZ() * distance);
    }

    public Vector3d setMagneticMoment(final Vector3d v) {
        final Direction base = this.getBaseDirection();
        // A unit base vector scaled by the square root of 1000, about 31.62, so its squared length
        // is 1000.
        return v.set(base.getStepX(), base.getStepY(), base.getStepZ()).mul(Math.sqrt(1000.0));
    }

    public boolean magnetActive() {
        // A locked pair stops acting as a magnet, as do removed or unpowered connectors.
        return !this.isRemoved() && this.isPowered() && !this.isLocked();
    }

    @Override
    @Nullable
    public Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        // Copies the inherited dependencies into a new list, adding the coupled sub-level only
        // when it still exists in the container.
        final Iterable<SubLevel> hoseDependencies = super.sable$getConnectionDependencies();
        if (this.coupledSubLevelId == null || this.level == null) {
            return hoseDependencies;
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(this.level);
        final SubLevel coupled = container != null ? container.getSubLevel(this.coupledSubLevelId) : null;
        if (coupled == null) {
            return hoseDependencies;
        }

        final List<SubLevel> dependencies = new ObjectArrayList<>();
        if (hoseDependencies != null) {
            hoseDependencies.forEach(dependencies::add);
        }
        dependencies.add(coupled);
        return dependencies;
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Null fields are omitted, and read turns absent keys back into null, so a cleared
        // coupling does not survive a reload.
        if (this.coupledPos != null) {
            tag.put("CoupledTo", NbtUtils.writeBlockPos(this.coupledPos));
        }
        if (this.coupledSubLevelId != null) {
            tag.putUUID("CoupledSubLevel", this.coupledSubLevelId);
        }
        this.frequency.write(tag, registries);
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // An unreadable position also becomes null, leaving the connector uncoupled.
        this.coupledPos = tag.contains("CoupledTo") ? NbtUtils.readBlockPos(tag, "CoupledTo").orElse(null) : null;
        this.coupledSubLevelId = tag.hasUUID("CoupledSubLevel") ? tag.getUUID("CoupledSubLevel") : null;
        this.frequency.read(tag, registries);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        this.removeLock();
        this.frequency.leave();
    }
}
