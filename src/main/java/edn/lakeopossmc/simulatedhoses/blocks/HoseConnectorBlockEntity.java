package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;

import edn.lakeopossmc.simulatedhoses.client.HoseDrips;
import edn.lakeopossmc.simulatedhoses.client.HoseSpray;
import edn.lakeopossmc.simulatedhoses.hose.HoseEndpoint;
import edn.lakeopossmc.simulatedhoses.hose.HoseGoggles;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;
import edn.lakeopossmc.simulatedhoses.hose.HosePortHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A hose endpoint block entity. The hose attaches near the {@link #getFlangeDirection flange} side of the block;
 * fluid transfer through the {@link #getPortDirection port} is handled by a {@link HosePortHandler}.
 * The connector can be coupled to a quick connect / {@link ConnectorDock dock} at a stored position.
 */
public class HoseConnectorBlockEntity extends SmartBlockEntity implements RopeStrandHolderBlockEntity, HoseEndpoint, IHaveGoggleInformation {

    /**
     * Default offset of the hose attachment point along {@code FACING} from the block centre:
     * 3/16 of a block toward the flange side. Subclasses may override {@link #getAttachmentOffset()}.
     */
    private static final double ATTACHMENT_BLOCK_INSET = -3d * 0.06250;

    /** Inflation applied to the hose strand bounds for render culling. */
    public static final double RENDER_BOUNDING_BOX_INFLATION = 3.0;

    /** Minimum ticks between flow re-syncs. State changes (flow starting/stopping, fluid type, spraying) bypass the throttle. */
    private static final int SYNC_INTERVAL = 10;

    /** Holder behaviour for the hose strand attached to this block. */
    protected HoseHolderBehavior hoseHolder;

    /** Handles the fluid transfer through this block's port. */
    protected final HosePortHandler portHandler = new HosePortHandler(this);

    /**
     * Display state copied from the port handler each server tick. The lastSynced copies hold what
     * the client last received, so syncIfNeeded can tell state changes from magnitude changes.
     */
    private int flow;
    private int lastSyncedFlow;
    private FluidStack fluid = FluidStack.EMPTY;
    private FluidStack lastSyncedFluid = FluidStack.EMPTY;
    private boolean spraying;
    private boolean lastSyncedSpraying;
    private int syncTimer;

    /** Port face as of the last tick - cached so a change of port face invalidates the capabilities at this position. */
    private Direction lastPort;

    /**
     * Block position of the quick connect / dock this connector is coupled to, or {@code null} when uncoupled.
     * Persisted with the block entity data and synced to clients.
     */
    @Nullable
    private BlockPos quickConnectPos;

    /** Loaded server-side endpoints, holding the {@link Level} only weakly. */
    private static final Map<Level, Set<HoseConnectorBlockEntity>> LOADED = new WeakHashMap<>();

    /** Snapshot of every loaded server-side {@link HoseConnectorBlockEntity}, tolerant of the live set changing mid-iteration. */
    public static Iterable<HoseConnectorBlockEntity> loaded(final Level level) {
        // A level with no registered endpoint has no set, so an empty list comes back rather than
        // null. The copy lets callers add or remove endpoints while iterating.
        final var set = LOADED.get(level);
        return set == null ? List.of() : List.copyOf(set);
    }

    public HoseConnectorBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    //region Setup

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        // The field is assigned as the behaviour is registered, so it stays null until
        // addBehaviours runs.
        behaviours.add(hoseHolder = new HoseHolderBehavior(this));
    }

    //endregion

    //region Server & client ticking

    @Override
    public void tick() {
        super.tick();

        // client: render bounds, drips and spray effects only
        if (level.isClientSide) {
            // Called every tick because the strand moves, and the bounds from getRenderBoundingBox
            // would otherwise go stale.
            this.invalidateRenderBoundingBox(); // make sure to render the hose
            tickDrips(); // drips along the hose
            // Flow is floored at 1, so a spraying port whose synced flow is 0 still emits spray.
            if (spraying) HoseSpray.tick(level, worldPosition, getPortDirection(), 0.5, fluid, Math.max(flow, 1));
            return;
        }

        // register with the server-loaded set
        LOADED.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new WeakHashMap<>())).add(this);

        // drop a stale quick-connect coupling
        validateQuickConnect();

        // server-only: run the port handler, then refresh synced state
        portHandler.tick();
        // Read after portHandler.tick(), so these values describe this tick's transfer.
        flow = portHandler.getFlowThisTick();
        fluid = portHandler.getLastFluid();
        spraying = portHandler.isSpraying();

        // invalidate the capabilities at this position when the port face changes
        Direction port = getPortDirection();
        // The port follows FACING, so this only trips when the block state turns. On the first
        // tick lastPort is null: the face is recorded without invalidating anything.
        if (port != lastPort) {
            if (lastPort != null) level.invalidateCapabilities(worldPosition);
            lastPort = port;
        }

        // decide if server should sync to client. avoid constant packet overflow
        syncIfNeeded();
    }

    // throttled client sync
    protected void syncIfNeeded() {
        // The timer counts down even while nothing changes. Once SYNC_INTERVAL ticks have passed,
        // the next magnitude change is sent at once.
        if (syncTimer > 0) syncTimer--;
        // Flow starting/stopping always syncs; magnitude changes only fire on the SYNC_INTERVAL gate
        boolean stateChanged = (flow == 0) != (lastSyncedFlow == 0)
            || !FluidStack.isSameFluidSameComponents(fluid , lastSyncedFluid)
            || spraying != lastSyncedSpraying;


        // Example: after a sync at tick 0, flow 5 -> 6 is held until tick 10, while 5 -> 0 is sent
        // immediately. The lastSynced fields are updated before sendData.
        if (stateChanged || (flow != lastSyncedFlow && syncTimer <= 0)) {
            lastSyncedFlow = flow;
            lastSyncedFluid = fluid;
            lastSyncedSpraying = spraying;
            syncTimer = SYNC_INTERVAL;
            sendData();
        }
    }

    //endregion

    //region Sync & persistence

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);

        // Client packets carry what effects and goggles need; the port handler state goes only to
        // the saved data. The coupling goes to both, so the client can follow a docked quick connect.
        if (quickConnectPos != null) tag.put("QuickConnect", NbtUtils.writeBlockPos(quickConnectPos));
        if (clientPacket) {
            tag.putInt("Flow", flow);
            tag.putBoolean("Spraying", spraying);
            // an empty fluid is omitted; read falls back to empty via parseOptional
            if (!fluid.isEmpty()) tag.put("HoseFluid", fluid.save(registries));
        } else {
            portHandler.write(tag, registries);
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        // A present but unreadable position clears the coupling instead of failing the load.
        quickConnectPos = tag.contains("QuickConnect") ? NbtUtils.readBlockPos(tag, "QuickConnect").orElse(null) : null;
        if (clientPacket) {
            flow = tag.getInt("Flow");
            spraying = tag.getBoolean("Spraying");
            fluid = FluidStack.parseOptional(registries, tag.getCompound("HoseFluid"));
        } else {
            portHandler.read(tag, registries);
        }
    }

    //endregion

    //region Geometry

    @Override
    public void invalidate() {
        super.invalidate();
        portHandler.release(); // release the port handler
        // A block entity that never ticked server-side may be in no set, so both a null level and
        // a missing set are tolerated.
        final var set = level != null ? LOADED.get(level) : null;
        if (set != null) set.remove(this);
    }

    /** The side the flange points: opposite of the block's {@code FACING}. */
    public Direction getFlangeDirection() {
        return getBlockState().getValue(HoseConnectorBlock.FACING).getOpposite();
    }

    /** Centre of this block's face on the flange side. */
    public Vec3 getFlangePosition() {
        final Direction flange = getFlangeDirection();
        // Example: FACING north gives a south flange, so the point is the block centre plus 0.5 on
        // z.
        return Vec3.atCenterOf(worldPosition).add(flange.getStepX() * 0.5, flange.getStepY() * 0.5, flange.getStepZ() * 0.5);
    }

    /** {@link #getFlangePosition} projected to world space, sub-level-aware. */
    public Vector3d worldFlangePosition() {
        final Vec3 local = getFlangePosition();
        // Projects the flange centre into world space, so positions on a sub-level still line up
        // with the world.
        return Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(local.x, local.y, local.z));
    }

    //endregion

    //region Quick Connect Tracking

    /** Block position of the paired quick connect, or {@code null} when uncoupled. */
    public @Nullable BlockPos getQuickConnectPos() {
        return quickConnectPos;
    }

    /**
     * Sets the coupled quick connect position, marks the block entity changed and syncs it.
     * @param pos coupled quick connect, or {@code null} to clear the coupling
     */
    public void setQuickConnectPos(final @Nullable BlockPos pos) {
        this.quickConnectPos = pos;
        // Marks the entity changed so the new coupling is saved, and sends it to clients.
        setChanged();
        sendData();
    }

    //endregion

    //region Port tracking

    /**
     * The pressure nozzle on the flange side whose facing matches the flange direction, or {@code null}.
     */
    public @Nullable PressureNozzleBlockEntity getNozzle() {
        if (level == null) return null;
        final Direction flange = getFlangeDirection();
        final BlockPos nozzlePos = worldPosition.relative(flange);
        // A nozzle in front of the flange that faces another way does not count.
        return level.getBlockEntity(nozzlePos) instanceof PressureNozzleBlockEntity nozzle && nozzle.getFacing() == flange ? nozzle : null;
    }

    /** Whether this port has a physical {@link PressureNozzleBlockEntity} matching its orientation. */
    public boolean hasNozzle() {
        return getNozzle() != null;
    }

    /** Whether this port is coupled elsewhere; always {@code false} for this connector. */
    public boolean isCoupledElsewhere() {
        return false;
    }

    /**
     * The coupled {@link FluidQuickConnectBlockEntity}, or {@code null} when uncoupled, when the stored position is not
     * loaded, or when the quick connect there no longer points back at this connector.
     */
    public @Nullable FluidQuickConnectBlockEntity getQuickConnect() {
        // The loaded check comes first, so the lookup never reaches an unloaded position. The
        // back-reference test rejects a quick connect now coupled to another connector.
        if (quickConnectPos == null || level == null || !level.isLoaded(quickConnectPos)) return null;
        return level.getBlockEntity(quickConnectPos) instanceof FluidQuickConnectBlockEntity dock
            && worldPosition.equals(dock.getCoupledConnectorPos()) ? dock : null;
    }

    /**
     * The {@link ConnectorDock} at the stored {@link #quickConnectPos}, or {@code null} when uncoupled, when the
     * position is not loaded, or when the dock there no longer points back at this connector.
     */
    public @Nullable ConnectorDock getDock() {
        // Same rule as getQuickConnect, but for any ConnectorDock at the stored position.
        if (quickConnectPos == null || level == null || !level.isLoaded(quickConnectPos)) return null;
        return level.getBlockEntity(quickConnectPos) instanceof ConnectorDock dock
            && worldPosition.equals(dock.getCoupledConnectorPos()) ? dock : null;
    }

    // Drop a stale coupling whose loaded dock is gone or no longer points back at this connector.
    private void validateQuickConnect() {
        // An unloaded dock cannot be checked, so the coupling is kept until its position loads.
        if (quickConnectPos == null || !level.isLoaded(quickConnectPos)) return;
        if (getDock() == null) {
            setQuickConnectPos(null);
        }
    }

    /** The coupled quick connect, if any. */
    @Override
    public @Nullable HoseEndpoint getCoupledEndpoint() {
        return getQuickConnect();
    }

    private void tickDrips() {
        // Only the holder that owns the rope emits drips; getRenderBoundingBox uses the same test.
        if (!hoseHolder.ownsRope()) return;
        final var strand = hoseHolder.getClientStrand();
        if (strand != null) HoseDrips.tick(level, strand, fluid, flow);
    }

    /**
     * Inflate the strand's bounds so the renderer doesn't
     * cull a hose whose geometry extends past the block.
     */
    @Override
    public AABB getRenderBoundingBox() {
        // ask specifically for the client-side strand
        final var bounds = hoseHolder.getClientStrand() != null && hoseHolder.ownsRope() ? hoseHolder.getClientStrand().getBounds(): null;
        // Expands the strand bounds by 3 blocks on every side. Without a strand owned here, the
        // default block bounds apply.
        return bounds != null ? bounds.inflate(RENDER_BOUNDING_BOX_INFLATION) : super.getRenderBoundingBox();
    }

    //endregion

    //region Goggle readout

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        return HoseGoggles.addFlowTooltip(tooltip, this);
    }

    //endregion

    // ---- RopeStrandHolderBlockEntity / HoseEndpoint ----

    @Override
    public RopeStrandHolderBehavior getBehavior() {
        return hoseHolder;
    }

    @Override
    public Vec3 getAttachmentPoint(final BlockPos pos, final BlockState state) {
        final Direction facing = state.getValue(HoseConnectorBlock.FACING);
        final double inset = getAttachmentOffset();
        // Example: FACING up with the default inset of -0.1875 puts the anchor 0.1875 below the
        // centre, toward the flange.
        return pos.getCenter().add(facing.getStepX() * inset, facing.getStepY() * inset, facing.getStepZ() * inset);
    }

    /**
     * Signed offset along {@code FACING} from the block centre for the hose anchor (see {@link #getAttachmentPoint}).
     * Defaults to {@link #ATTACHMENT_BLOCK_INSET}; subclasses may override.
     */
    protected double getAttachmentOffset() {
        return ATTACHMENT_BLOCK_INSET;
    }

    // HoseEndpoint accessors
    @Override
    public HoseHolderBehavior getHoseHolder() { return hoseHolder; }

    @Override
    public HosePortHandler getPortHandler() { return portHandler; }

    @Override
    public boolean placesSpilledFluid() { return true; }

    @Override
    public boolean spillsToParentLevel() { return true; }

    @Override
    public Direction getPortDirection() {
        // The same side as getFlangeDirection: the port and the flange share the face opposite
        // FACING.
        return getBlockState().getValue(HoseConnectorBlock.FACING).getOpposite();
    }

    /**
     * Set the external flow rate.
     */
    public void setHoseFlow(final int flow) {
        // On the server the next tick overwrites this with the port handler's flow, so a value set
        // here lasts at most until then.
        this.flow = flow;
    }

    public int getHoseFlow() {
        return flow;
    }

}
