package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.util.LevelAccelerator;
import dev.simulated_team.simulated.content.blocks.auger_shaft.BlockHarvester;
import dev.simulated_team.simulated.content.blocks.auger_shaft.ItemReciever;
import dev.simulated_team.simulated.content.blocks.auger_shaft.auger_groups.AugerDistributor;
import dev.simulated_team.simulated.util.SimDirectionUtil;

import edn.lakeopossmc.simulatedhoses.auger.AugerSlot;
import edn.lakeopossmc.simulatedhoses.auger.AugerStress;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAuger;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.client.KineticHum;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The kinetic end of a flexible auger line. It moves items between the line and whatever sits at its flange,
 * and passes rotation to the connector at the other end of its line and to the port it is docked to.
 */
public class FlexibleAugerConnectorBlockEntity extends KineticBlockEntity implements ItemReciever, Clearable {

    /** How far the attachment point sits from the block centre, along the facing. */
    private static final double ATTACHMENT_OFFSET = -1 / 16d;

    /** Connectors that have ticked on the server, per level. Weak, so unloaded ones drop out. */
    private static final Map<Level, Set<FlexibleAugerConnectorBlockEntity>> LOADED = new WeakHashMap<>();

    /** How long a held tip's dock may stay missing while its chunk is loaded before the tip lets go of it. */
    private static final int DOCK_GRACE_TICKS = 20 * 5;

    /** The port this connector is docked to, or null when it is not held. */
    @Nullable
    private BlockPos dockPos;

    /** How many ticks the dock has been missing for, or 0 while it is there. */
    private int dockMissingTicks;

    /** How many segments the line at this connector has, synced to the client. */
    private int lineSegments;

    /** Whether the segment count still has to be sent to the client. */
    private boolean sendSegments;

    /** Whether the stress has been pushed to the network since this block entity was loaded. */
    private boolean stressRefreshed;

    /** The distributor this connector is registered with as a receiver, if any. */
    @Nullable
    private AugerDistributor attachedGroup;

    /** Used while gathering harvesters around the flange. */
    @Nullable
    private LevelAccelerator accelerator;

    /** The stack currently travelling through this connector. */
    private final AugerSlot slot = new AugerSlot();

    /** How many items one pull takes from an inventory at the flange. */
    private static final int EXTRACT_AMOUNT = 16;

    /** How many slots the buffer filled by harvesters has. */
    private static final int ACTOR_SLOTS = 8;

    /** Items handed in by harvesters, waiting to be moved into {@link #slot}. */
    private final ItemStackHandler actorInventory = new ItemStackHandler(ACTOR_SLOTS) {
        @Override
        protected void onContentsChanged(final int slot) {
            // Buffer changes mark the block entity changed so they are saved.
            FlexibleAugerConnectorBlockEntity.this.setChanged();
        }
    };

    public FlexibleAugerConnectorBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
        // lazyTick, and with it the harvester scan, runs once every 20 ticks.
        this.setLazyTickRate(20);
    }

    /** A snapshot of the connectors loaded in the given level. */
    public static Iterable<FlexibleAugerConnectorBlockEntity> loaded(final Level level) {
        final Set<FlexibleAugerConnectorBlockEntity> connectors = FlexibleAugerConnectorBlockEntity.LOADED.get(level);
        // This returns a copy, so callers can iterate while connectors join or leave the weak set.
        return connectors == null ? List.of() : List.copyOf(connectors);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level.isClientSide) {
            return;
        }
        // Only server ticks register, so client levels never get an entry. Adding again each tick
        // has no effect once present.
        FlexibleAugerConnectorBlockEntity.LOADED.computeIfAbsent(this.level, level -> Collections.newSetFromMap(new WeakHashMap<>())).add(this);

        // This runs once after load and before the segment send below. If the refresh finds a
        // changed segment count, that count goes out in the same tick.
        if (!this.stressRefreshed) {
            this.stressRefreshed = true;
            this.refreshStress();
        }

        if (this.sendSegments) {
            this.sendSegments = false;
            this.sendData();
        }

        // A held tip whose dock is loaded but no longer answers as its port lets go of it after a grace period
        // and relinks the kinetic network.
        if (this.dockPos != null && this.level.isLoaded(this.dockPos) && this.getDock() == null) {
            this.dockMissingTicks++;
            if (this.dockMissingTicks >= FlexibleAugerConnectorBlockEntity.DOCK_GRACE_TICKS) {
                // The old position is kept because setDockPos(null) clears it. beforeUnlink runs
                // while the dock is still a propagation neighbour, and relink runs once it is
                // gone.
                final BlockPos was = this.dockPos;
                KineticLinks.beforeUnlink(this.level, this.worldPosition);
                this.setDockPos(null);
                KineticLinks.relink(this.level, this.worldPosition, was);
            }
        } else {
            this.dockMissingTicks = 0;
        }

        this.moveItems((ServerLevel) this.level);
    }

    public Direction getFacing() {
        return this.getBlockState().getValue(FlexibleAugerConnectorBlock.FACING);
    }

    /** The connector's own stress plus half the stress of its line's segments. */
    @Override
    public float calculateStressApplied() {
        if (this.level instanceof ServerLevel level) {
            final FlexibleAuger line = FlexibleAugers.get(level).at(this.worldPosition);
            final int segments = line != null ? line.segments : 0;
            // Only the server looks the line up, and the client keeps the synced count. A change
            // is sent on the next tick.
            if (segments != this.lineSegments) {
                this.lineSegments = segments;
                this.sendSegments = true;
            }
        }
        // Example: 6 segments add 3 × AugerStress.segment(), and 5 add 2.5 × because the division
        // is in doubles. Each end adds half, so a line with connectors at both ends carries its
        // segments' stress once.
        this.lastStressApplied = (float) (super.calculateStressApplied() + this.lineSegments / 2d * AugerStress.segment());
        return this.lastStressApplied;
    }

    public void refreshStress() {
        // Without a network there is no stress to update.
        if (this.hasNetwork()) {
            this.getOrCreateNetwork().updateStressFor(this, this.calculateStressApplied());
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void tickAudio() {
        KineticHum.block(this.level, this.worldPosition, this.getSpeed());
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        return false;
    }

    /** Whether items travel from the flange into the line rather than out of it. */
    public boolean flowsAway() {
        // Speed times the facing's axis step decides the direction. Example: facing north (step
        // -1) at speed -32 gives 32, so items flow away. Zero speed never flows away.
        return this.getSpeed() * this.getFacing().getAxisDirection().getStep() > 0;
    }

    public Vec3 getAttachmentPoint() {
        final Direction facing = this.getFacing();
        // The offset is negative, so the point sits 1/16 block from the centre toward the flange.
        // Facing up, it lands at y + 0.4375.
        return Vec3.atCenterOf(this.worldPosition).add(
                facing.getStepX() * FlexibleAugerConnectorBlockEntity.ATTACHMENT_OFFSET,
                facing.getStepY() * FlexibleAugerConnectorBlockEntity.ATTACHMENT_OFFSET,
                facing.getStepZ() * FlexibleAugerConnectorBlockEntity.ATTACHMENT_OFFSET);
    }

    /** The line this connector is the open end of, or null when it is held or not turning. */
    @Nullable
    private FlexibleAuger openEnd(final ServerLevel level) {
        // Held or stopped connectors are never open ends.
        if (this.isHeld() || this.getSpeed() == 0) {
            return null;
        }
        return FlexibleAugers.get(level).at(this.worldPosition);
    }

    /** Pulls from the flange into the line, or delivers from the line to the flange, depending on the rotation. */
    private void moveItems(final ServerLevel level) {
        final FlexibleAuger open = this.openEnd(level);
        if (open == null) {
            // Not an open end: pass anything carried on to the line or the dock instead.
            this.slot.reset();
            this.handOver(level);
            return;
        }
        final boolean pulling = this.flowsAway();

        // A new stack is only taken once the slot is empty, so one stack is passed on in full
        // before the next.
        if (pulling && this.slot.isEmpty()) {
            this.extract(level);
        }

        // Handing on waits until advance reports true at the current item speed.
        if (!this.slot.advance(AugerSlot.itemSpeed(this.getSpeed()))) {
            return;
        }

        final ItemStack carried = this.slot.getStack();
        final int before = carried.getCount();

        if (pulling) {
            this.slot.setStack(open.receive(level, this.worldPosition, carried));
        } else {
            final IItemHandler handler = this.getFlangeInventory(level);
            // With no inventory at the flange, the stack stays in the slot for a later tick.
            if (handler != null) {
                this.slot.setStack(ItemHandlerHelper.insertItem(handler, carried, false));
            }
        }

        // A change is detected by count alone.
        if (this.slot.getStack().getCount() != before) {
            this.setChanged();
        }
    }

    /** Hands the carried stack to the line or to the docked port while this connector is held and turning. */
    private void handOver(final ServerLevel level) {
        final ItemStack carried = this.slot.getStack();
        if (carried.isEmpty() || !this.isHeld() || this.getSpeed() == 0) {
            return;
        }
        final int before = carried.getCount();
        if (this.flowsAway()) {
            final FlexibleAuger open = FlexibleAugers.get(level).at(this.worldPosition);
            if (open != null) {
                this.slot.setStack(open.receive(level, this.worldPosition, carried));
            }
        } else {
            final FlexibleAugerPortBlockEntity dock = this.getDock();
            if (dock != null) {
                this.slot.setStack(dock.acceptFromLine(carried));
            }
        }
        if (this.slot.getStack().getCount() != before) {
            this.setChanged();
        }
    }

    /** Fills the slot from the largest harvested stack, or else from an inventory at the flange. */
    private void extract(final ServerLevel level) {
        int largest = -1;
        // The strict comparison means ties keep the lower index. Example: counts 4, 9, 9 pick
        // index 1.
        for (int index = 0; index < this.actorInventory.getSlots(); index++) {
            final ItemStack stack = this.actorInventory.getStackInSlot(index);
            if (!stack.isEmpty() && (largest < 0 || this.actorInventory.getStackInSlot(largest).getCount() < stack.getCount())) {
                largest = index;
            }
        }
        if (largest >= 0) {
            // The whole stack is taken. Whatever the slot refuses goes back into the slot it just
            // came from, which is empty at that point.
            final ItemStack taken = this.actorInventory.extractItem(largest, this.actorInventory.getStackInSlot(largest).getCount(), false);
            final ItemStack left = this.slot.insert(taken);
            if (!left.isEmpty()) {
                this.actorInventory.insertItem(largest, left, false);
            }
        }
        // Harvested items take priority. The flange inventory is only tried when the buffer gave
        // nothing.
        if (!this.slot.isEmpty()) {
            this.setChanged();
            return;
        }

        final IItemHandler handler = this.getFlangeInventory(level);
        if (handler == null) {
            return;
        }
        for (int index = 0; index < handler.getSlots(); index++) {
            // This is simulated first, so empty or locked slots are skipped without changing them.
            // Only the first slot that yields anything is pulled from, at most EXTRACT_AMOUNT
            // items.
            if (!handler.extractItem(index, FlexibleAugerConnectorBlockEntity.EXTRACT_AMOUNT, true).isEmpty()) {
                this.slot.setStack(handler.extractItem(index, FlexibleAugerConnectorBlockEntity.EXTRACT_AMOUNT, false));
                this.setChanged();
                return;
            }
        }
    }

    /** Takes a stack coming down the line, returning what did not fit. */
    public ItemStack acceptFromLine(final ItemStack stack) {
        // Stacks are accepted only at an open end that is turning and flowing toward the flange.
        // Otherwise the same stack is returned untouched.
        if (!this.isHeld() && this.getSpeed() != 0 && !this.flowsAway()) {
            final int before = stack.getCount();
            final ItemStack left = this.slot.insert(stack);
            if (left.getCount() != before) {
                this.setChanged();
            }
            return left;
        }
        return stack;
    }

    private record FlangeTarget(BlockPos pos, Direction side) {}

    /**
     * Finds a wanted block just beyond the flange, looking into sub-levels too, along with its face that looks
     * back at this connector.
     */
    @Nullable
    private FlangeTarget findFlangeTarget(final ServerLevel level, final Predicate<BlockPos> wanted) {
        final Direction flange = this.getFlangeDirection();
        // This probes 0.75 blocks from the centre, a quarter block into the neighbouring block.
        // Facing the flange east from block x, it probes x + 1.25.
        final Vec3 beyond = Vec3.atCenterOf(this.worldPosition).add(flange.getStepX() * 0.75, flange.getStepY() * 0.75, flange.getStepZ() * 0.75);
        final SubLevel own = Sable.HELPER.getContaining(this);
        // The flange direction is turned into world space when this connector sits on a sub-level.
        final Vector3d worldFlange = new Vector3d(flange.getStepX(), flange.getStepY(), flange.getStepZ());
        if (own != null) {
            own.logicalPose().orientation().transform(worldFlange);
        }
        return (FlangeTarget) Sable.HELPER.runIncludingSubLevels(level, beyond, true, own, (grid, pos) -> {
            if (level.isLoaded(pos) && wanted.test(pos)) {
                // The vector is copied per candidate so the shared vector is not changed between
                // callbacks. It is brought into the candidate's grid frame, and its nearest axis,
                // reversed, is the candidate's face that looks back at this connector.
                final Vector3d local = new Vector3d(worldFlange);
                if (grid != null) {
                    grid.logicalPose().orientation().transformInverse(local);
                }
                return new FlangeTarget(pos, Direction.getNearest(local.x, local.y, local.z).getOpposite());
            }
            return null;
        });
    }

    @Nullable
    private IItemHandler getFlangeInventory(final ServerLevel level) {
        final FlangeTarget target = this.findFlangeTarget(level, pos -> hasInventory(level, pos));
        if (target == null) {
            return null;
        }
        // hasInventory accepts any side, but the query here uses the facing side only. It can
        // still return null, and callers handle that.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, target.pos(), target.side());
    }

    /** Whether the block exposes an item handler on any side, or without a side. */
    private static boolean hasInventory(final Level level, final BlockPos pos) {
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null) {
            return true;
        }
        for (final Direction side : Direction.values()) {
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        if (this.level instanceof ServerLevel level && this.isActive()) {
            this.refreshActors(level);
        }
    }

    /** Registers this connector as a receiver with the distributor of the harvester at its flange. */
    private void refreshActors(final ServerLevel level) {
        if (this.accelerator == null) {
            this.accelerator = new LevelAccelerator(level);
        }

        final FlangeTarget target = this.findFlangeTarget(level, pos -> level.getBlockEntity(pos) instanceof BlockHarvester);
        // This checks again to get a typed handle to the harvester.
        if (target == null || !(level.getBlockEntity(target.pos()) instanceof BlockHarvester harvester)) {
            // The cache is cleared on every path, so each lazy tick starts with an empty cache.
            this.accelerator.clearCache();
            return;
        }

        // The connector leaves its previous distributor before joining the harvester's one. A
        // fresh distributor is made when the harvester has none.
        if (this.attachedGroup != null) {
            this.attachedGroup.removeReceiver(this);
        }
        final AugerDistributor harvesterGroup = harvester.simulated$getAssociatedDistributor();
        this.attachedGroup = harvesterGroup != null ? harvesterGroup : new AugerDistributor();
        this.attachedGroup.addReceiver(this);
        this.attachedGroup.gatherAndAssociateHarvesters(SimDirectionUtil.getSurroundingDirections(target.side().getAxis()), target.pos(), level, this.accelerator);

        this.accelerator.clearCache();
    }

    /** Buffers what harvesters hand in, as long as the connector turns fast enough and is not overstressed. */
    @Override
    public ItemStack onRecieveItem(final ItemStack item, final BlockPos fromPos) {
        // When the connector turns too slowly or is overstressed, the whole stack is refused and
        // returned.
        if (this.isSpeedRequirementFulfilled() && !this.isOverStressed()) {
            // This merges into existing stacks first and returns what did not fit.
            return ItemHandlerHelper.insertItemStacked(this.actorInventory, item, false);
        }
        return item;
    }

    @Override
    public boolean removed() {
        return this.isRemoved();
    }

    /** Whether this connector is an open end pulling items into its line. */
    public boolean isActive() {
        return this.level instanceof ServerLevel level && this.flowsAway() && openEnd(level) != null;
    }

    /** Drops the carried and buffered items. */
    @Override
    public void destroy() {
        if (this.level instanceof ServerLevel level) {
            // The slot is emptied after its drop so the stack cannot drop twice. Drops happen
            // before super.destroy().
            Containers.dropItemStack(level, this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ(), this.slot.getStack());
            this.slot.setStack(ItemStack.EMPTY);

            for (int index = 0; index < this.actorInventory.getSlots(); index++) {
                // Extracting Integer.MAX_VALUE takes whatever each slot holds.
                Containers.dropItemStack(level, this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ(), this.actorInventory.extractItem(index, Integer.MAX_VALUE, false));
            }
        }

        super.destroy();
    }

    @Nullable
    public FunnelAttachmentBlockEntity getAttachment() {
        if (this.level == null) {
            return null;
        }
        final Direction flange = this.getFlangeDirection();
        // An attachment only counts when it faces the same way as the flange.
        return this.level.getBlockEntity(this.worldPosition.relative(flange)) instanceof FunnelAttachmentBlockEntity attachment && attachment.getFacing() == flange ? attachment : null;
    }

    public boolean hasAttachment() {
        return this.getAttachment() != null;
    }

    /** The open side: the opposite of what the block faces. */
    public Direction getFlangeDirection() {
        return this.getFacing().getOpposite();
    }

    public Vec3 getFlangePosition() {
        final Direction flange = this.getFlangeDirection();
        // The flange position is the centre of the flange face, half a block out.
        return Vec3.atCenterOf(this.worldPosition).add(flange.getStepX() * 0.5, flange.getStepY() * 0.5, flange.getStepZ() * 0.5);
    }

    public Vector3d worldFlangePosition() {
        final Vec3 local = this.getFlangePosition();
        // Inside a sub-level, the point is projected out to world coordinates.
        return Sable.HELPER.projectOutOfSubLevel(this.level, new Vector3d(local.x, local.y, local.z));
    }

    @Nullable
    public BlockPos getDockPos() {
        return this.dockPos;
    }

    /** Whether a port holds this connector. */
    public boolean isHeld() {
        return this.dockPos != null;
    }

    public void setDockPos(@Nullable final BlockPos pos) {
        this.dockPos = pos;
        this.setChanged();
    }

    /** True when not held, or when the docked port is holding this connector. */
    public boolean isSettled() {
        if (this.dockPos == null) {
            return true;
        }
        final FlexibleAugerPortBlockEntity dock = this.getDock();
        // A connector that is held, but whose port is unloaded or no longer coupled to it, is not
        // settled.
        return dock != null && dock.getDocking().isHolding();
    }

    /** The docked port, if it is loaded and coupled to this connector. */
    @Nullable
    public FlexibleAugerPortBlockEntity getDock() {
        if (this.dockPos == null || this.level == null || !this.level.isLoaded(this.dockPos)) {
            return null;
        }
        // Both sides must agree. A port at dockPos that is coupled to another connector is
        // ignored.
        return this.level.getBlockEntity(this.dockPos) instanceof FlexibleAugerPortBlockEntity dock && this.worldPosition.equals(dock.getCoupledConnectorPos()) ? dock : null;
    }

    /** The connector at the other end of this connector's line, if any. */
    @Nullable
    public BlockPos getLinkedConnectorPos() {
        if (this.level instanceof ServerLevel level) {
            final FlexibleAuger line = FlexibleAugers.get(level).at(this.worldPosition);
            // This returns whichever end of the line is not this connector.
            return line == null ? null : line.start.equals(this.worldPosition) ? line.end : line.start;
        }
        return null;
    }

    /** Adds the linked connector and the docked port as kinetic neighbours. */
    @Override
    public List<BlockPos> addPropagationLocations(final IRotate block, final BlockState state, final List<BlockPos> neighbours) {
        super.addPropagationLocations(block, state, neighbours);

        final BlockPos linkedConnector = this.getLinkedConnectorPos();
        // Unloaded positions are not added as neighbours.
        if (linkedConnector != null && this.level.isLoaded(linkedConnector)) {
            neighbours.add(linkedConnector);
        }

        if (this.dockPos != null && this.level.isLoaded(this.dockPos)) {
            neighbours.add(this.dockPos);
        }

        return neighbours;
    }

    @Override
    public float propagateRotationTo(final KineticBlockEntity target, final BlockState stateFrom, final BlockState stateTo, final BlockPos diff, final boolean connectedViaAxes, final boolean connectedViaCogs) {
        // The other end of the line: the ratio's sign follows both facings.
        if (target instanceof FlexibleAugerConnectorBlockEntity other && other.getBlockPos().equals(this.getLinkedConnectorPos())) {
            // Facing steps are ±1, so the ratio is always ±1. With both ends facing a positive
            // axis it is -1, and with opposite axis directions it is +1. In both cases flowsAway()
            // comes out opposite at the two ends, so items enter the line at one end and leave at
            // the other.
            return -this.getFacing().getAxisDirection().getStep() * other.getFacing().getAxisDirection().getStep();
        }

        // The docked port, when it is coupled to this connector.
        if (target instanceof FlexibleAugerPortBlockEntity port) {
            // The 1:1 ratio applies only when this connector's dockPos and the port's coupled
            // connector point at each other.
            if (target.getBlockPos().equals(this.dockPos) && this.worldPosition.equals(port.getCoupledConnectorPos())) {
                return 1.0f;
            }
        }

        // 0 means this connector passes no rotation to the target.
        return 0.0f;
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);

        if (this.dockPos != null) {
            tag.put("Dock", NbtUtils.writeBlockPos(this.dockPos));
        }
        // The segment count goes to the client as well, so its stress uses the synced count.
        tag.putInt("LineSegments", this.lineSegments);

        if (!clientPacket) {
            // Items are kept on the server only.
            tag.put("Carrying", this.slot.save(registries, true));
            tag.put("ActorInventory", this.actorInventory.serializeNBT(registries));
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        // A missing or unreadable "Dock" leaves the connector not held.
        this.dockPos = tag.contains("Dock") ? NbtUtils.readBlockPos(tag, "Dock").orElse(null) : null;
        this.lineSegments = tag.getInt("LineSegments");

        if (!clientPacket) {
            this.slot.load(tag.getCompound("Carrying"), registries, true);
            // The buffer is only replaced when the tag holds one.
            if (tag.contains("ActorInventory")) {
                this.actorInventory.deserializeNBT(registries, tag.getCompound("ActorInventory"));
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Client-side levels have no entry, so this is a no-op there.
        final Set<FlexibleAugerConnectorBlockEntity> connectors = this.level != null ? FlexibleAugerConnectorBlockEntity.LOADED.get(this.level) : null;
        if (connectors != null) {
            connectors.remove(this);
        }
    }

    @Override
    public void clearContent() {
        // Unlike destroy(), this discards the contents without dropping them.
        this.slot.setStack(ItemStack.EMPTY);
        for (int slot = 0; slot < this.actorInventory.getSlots(); slot++) {
            this.actorInventory.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

}
