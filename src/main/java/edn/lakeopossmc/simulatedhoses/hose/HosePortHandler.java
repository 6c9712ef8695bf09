package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.content.fluids.PipeConnection;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * The fluid side of a {@link HoseEndpoint}.
 *
 * <p>Fluid filled into or drained from this end is moved to or from the far end of the hose, limited by a
 * per-tick throughput. When the far end sits against a pipe, this end drives pressure into that pipe instead.
 *
 * <p>The link to the far end is cached and refreshed at most once per game tick.
 */
public class HosePortHandler implements IFluidHandler {
    /// Most fluid a hose moves per tick
    private static final int HOSE_THROUGHPUT = 250;

    /// Recompute the local outlets at most every 10 ticks
    private static final int OUTLET_CACHE_TICKS = 10;

    /// Re-entrancy guard for fill and drain calls that loop back through hoses
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private static final int MAX_DEPTH = 4;

    private final HoseEndpoint owner;
    /// Holds fluid pushed in from the far end while this end is against a pipe.
    private final FluidTank outBuffer = new FluidTank(1000);
    /// Throughput used in the current tick
    private long budgetTick = -1;
    private int usedThisTick;

    /// Flow through this hose in the current and the previous tick
    private long flowTick = -1;
    private int flowNow;
    private int flowPrevious;
    private FluidStack lastFluid = FluidStack.EMPTY;

    /// Cached local open outlets
    private long outletsTick = -1;
    private List<IFluidHandler> cachedOutlets = List.of();
    private final HoseOpenEnd openEnd;

    // Last tick fluid was sprayed from this end
    private long sprayTick = -1;

    /// Owned hose pressure
    /// This holds the state of the pressure this hose has pushed into the neighbouring pipe's network.
    private enum Drive {NONE, PUSH_OUT, PULL_IN}

    private Drive drive = Drive.NONE;
    private float drivePressure;

    /// The pressure this hose added to the neighbouring pipe.
    private float appliedOnNeighbour;

    /// The pressure entries we applied through `HosePressure`
    private List<HosePressure.Applied> appliedPressure = List.of();

    /// Check pressure every 5 ticks
    private static final int DRIVE_CHECK_INTERVAL = 5;

    /// How long a new drive must persist before it is applied
    private static final int DRIVE_SETTLE_TICKS = 10;

    private Drive pendingDrive = Drive.NONE;
    private int pendingTicks;
    private int checkTimer;

    // Cached network link
    private long cacheTick = -1;

    @Nullable
    private HosePortHandler cachedPartner;

    private boolean cachedAgainstPipe;

    public HosePortHandler(HoseEndpoint owner) {
        this.owner = owner;
        this.openEnd = new HoseOpenEnd(owner, this);
    }

    private Level level() {
        return owner.asBlockEntity().getLevel();
    }

    private BlockPos pos() {
        return owner.asBlockEntity().getBlockPos();
    }

    /* --- network link is cached once per tick. --- */
    /// The far end and the pipe check are refreshed at most once per game tick.

    @Nullable
    private HosePortHandler partner() {
        refreshCache();
        return cachedPartner;
    }

    public boolean isAgainstPipe() {
        refreshCache();
        return cachedAgainstPipe;
    }

    private void refreshCache() {
        Level level = level();
        if (level == null) {
            cachedPartner = null;
            cachedAgainstPipe = false;
            return;
        }
        long now = level.getGameTime();
        if (now == cacheTick) return;
        cacheTick = now;
        HoseEndpoint far = HoseNetwork.findFarEnd(owner);
        cachedPartner = far == null ? null : far.getPortHandler();
        cachedAgainstPipe = !owner.isPortMated()
            && HosePressure.isAgainstPipe(level, pos(), owner.getPortDirection());
    }

    /** Outlets at this end, recomputed at most every {@code OUTLET_CACHE_TICKS} ticks */
    List<IFluidHandler> localOutlets() {
        Level level = level();
        if (level == null) return List.of();
        long now = level.getGameTime();
        // Recompute when nothing has been cached yet, when the cache is 10 or more ticks old, or
        // when game time has gone backwards and the stored tick now lies in the future.
        if (outletsTick < 0 || now - outletsTick >= OUTLET_CACHE_TICKS || now < outletsTick) {
            cachedOutlets =
                HoseNetwork.findOutlets(owner, this::openEndHandler);
            outletsTick = now;
        }
        return cachedOutlets;
    }

    private IFluidHandler openEndHandler() {
        return openEnd.handler();
    }

    /// Records that fluid was sprayed from this end in the current tick
    void markSprayed(FluidStack pushed) {
        Level level = level();
        if (level == null || level.isClientSide) return;
        sprayTick = level.getGameTime();

        if (!FluidStack.isSameFluidSameComponents(lastFluid, pushed)) {
            // Only the fluid's identity is kept, so the amount is fixed at 1.
            lastFluid = pushed.copyWithAmount(1);
        }
    }

    public boolean isSpraying() {
        Level level = level();
        // The spray state lasts through four ticks after the last mark. A mark at tick 100 reads
        // true up to and including tick 104.
        return level != null && sprayTick >= 0 && level.getGameTime() - sprayTick <= 4;
    }

    /* --- budget, flow, lastfluid --- */

    private int remainingBudget() {
        Level level = level();
        if (level == null || level.isClientSide) return 0;
        long now = level.getGameTime();
        if (now != budgetTick) {
            budgetTick = now;
            usedThisTick = 0;
        }
        return Math.max(0, HOSE_THROUGHPUT - usedThisTick);
    }

    /** Counts the moved fluid against the budget and records it on every endpoint of the hose */
    private void recordAlongHose(FluidStack moved) {
        int amount = moved.getAmount();
        usedThisTick += amount;
        for (HoseEndpoint endpoint : HoseNetwork.chain(owner))
            endpoint.getPortHandler().recordFlow(amount, moved);
    }

    private void recordFlow(int amount, FluidStack moved) {
        if (!FluidStack.isSameFluidSameComponents(lastFluid, moved)) {
            lastFluid = moved.copyWithAmount(1);
        }
        Level level = level();
        if (level == null) return;
        long now = level.getGameTime();
        if (now != flowTick) {
            // The previous-tick value carries over only when the last record was exactly one tick
            // ago. After a gap of two or more ticks it is reset to 0.
            flowPrevious = now - flowTick == 1 ? flowNow : 0;
            flowTick = now;
            flowNow = 0;
        }
        flowNow += amount;
    }

    public FluidStack getLastFluid() {
        return lastFluid;
    }

    public int getFlowThisTick() {
        Level level = level();
        if (level == null) return 0;
        long now = level.getGameTime();
        // Reporting the larger of this tick and the last one keeps a reader from seeing 0 early in
        // a tick, before this tick's flow has been recorded.
        if (now == flowTick) return Math.max(flowNow, flowPrevious);
        return now - flowTick == 1 ? flowNow : 0;
    }

    /* --- own pressure on the neighbouring pipe --- */

    /** Periodically decides whether this end drives pressure into the pipe it is against, following the
     * outside pressure seen at the far end. A new drive is applied only after it has settled. */
    public void tick() {
        Level level = level();
        if (level == null || level.isClientSide) return;
        // The drive decision runs on every fifth call only.
        if (++checkTimer < DRIVE_CHECK_INTERVAL) return;
        checkTimer = 0;

        Drive wanted = Drive.NONE;
        float wantedPressure = 0;
        HosePortHandler partner = partner();
        // This end only drives when the pipe it faces carries no pressure from anything but this
        // hose. Otherwise it follows the far end's outside push or pull, and only when exactly one
        // of them is present.
        if (partner != null && isAgainstPipe() && !hasOutsideDrive()) {
            float push = partner.outsidePush();
            float pull = partner.outsidePull();
            if (push > 0 && pull <= 0) {
                wanted = Drive.PUSH_OUT;
                wantedPressure = push;
            } else if (pull > 0 && push <= 0) {
                wanted = Drive.PULL_IN;
                wantedPressure = pull;
            }
        }

        if (wanted != drive) {
            if (wanted != pendingDrive) {
                pendingDrive = wanted;
                pendingTicks = 0;
            }
            // Each check adds 5, so a changed wish must be seen on two checks in a row (5 + 5 =
            // 10) before it replaces the current drive. Any different wish in between restarts the
            // count.
            pendingTicks += DRIVE_CHECK_INTERVAL;
            if (pendingTicks >= DRIVE_SETTLE_TICKS) {
                // The old entries are removed before the new drive is applied, so the two never
                // stack on the neighbour.
                release();
                if (wanted != Drive.NONE) apply(wanted, wantedPressure, true);
            }
            return;
        }
        pendingDrive = wanted;
        pendingTicks = 0;
        if (drive == Drive.NONE) return;

        // Re-apply only on a real change. At 30 the difference must exceed 3; below 10 it must
        // exceed 1.
        boolean pressureChanged =
            Math.abs(wantedPressure - drivePressure) > Math.max(1.0F, drivePressure * 0.1F);
        // If less than half of what this hose added is still visible on the neighbour, the pipe
        // network has dropped it and it is applied again.
        boolean wiped = ownPressureOnNeighbour() < appliedOnNeighbour * 0.5F;
        if (pressureChanged || wiped) {
            HosePressure.remove(level, appliedPressure);
            apply(drive, wantedPressure, false);
        }
    }

    /**
     * resetNetworks is true only when a new drive starts. Re-applying an existing drive passes
     * false.
     */
    private void apply(Drive wanted, float pressure, boolean resetNetworks) {
        Level level = level();
        boolean pull = wanted == Drive.PULL_IN;
        float before = rawPressureOnNeighbour(pull);
        appliedPressure = HosePressure.distribute(level, pos(), owner.getPortDirection(), pull, pressure, resetNetworks);
        this.drive = wanted;
        this.drivePressure = pressure;
        // What this hose added is measured as the rise in the neighbour's pressure across
        // distribute, floored at 0.
        this.appliedOnNeighbour = Math.max(0, rawPressureOnNeighbour(pull) - before);
    }

    /** Removes any pressure this hose applied to the neighbouring pipe */
    public void release() {
        if (drive == Drive.NONE) return;
        Level level = level();
        if (level != null && !level.isClientSide)
            HosePressure.remove(level, appliedPressure);
        appliedPressure = List.of();
        drive = Drive.NONE;
        drivePressure = 0;
        appliedOnNeighbour = 0;
    }

    private float rawPressureOnNeighbour(boolean pull) {
        PipeConnection conn = HosePressure.neighbourConnection(level(), pos(), owner.getPortDirection());
        // A pull drive is read from the same side that outsidePush reads. That is why outsidePush
        // subtracts appliedOnNeighbour only while pulling.
        return HosePressure.pressure(conn, !pull);
    }

    private float ownPressureOnNeighbour() {
        return rawPressureOnNeighbour(drive == Drive.PULL_IN);
    }

    /** Pressure on the neighbouring pipe, minus whatever this hose itself put there */
    float outsidePush() {
        Level level = level();
        if (level == null) return 0;
        PipeConnection conn = HosePressure.neighbourConnection(level, pos(), owner.getPortDirection());
        float push = HosePressure.pressure(conn, false);
        if (drive == Drive.PULL_IN) push -= appliedOnNeighbour;
        // Values at or below 0.01 count as none, which absorbs float residue left by the
        // subtraction.
        return push > 0.01F ? push : 0;
    }

    float outsidePull() {
        Level level = level();
        if (level == null) return 0;
        PipeConnection conn = HosePressure.neighbourConnection(level, pos(), owner.getPortDirection());
        float pull = HosePressure.pressure(conn, true);
        if (drive == Drive.PUSH_OUT) pull -= appliedOnNeighbour;
        return pull > 0.01F ? pull : 0;
    }

    private boolean hasOutsideDrive() {
        return outsidePush() > 0 || outsidePull() > 0;
    }

    /* --- IFluidHandler --- */

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        // This reports what a drain could deliver right now, within this tick's budget, rather
        // than stored content.
        return drain(HOSE_THROUGHPUT, FluidAction.SIMULATE);
    }

    @Override
    public int getTankCapacity(int tank) {
        return HOSE_THROUGHPUT;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return 0;
        int[] depth = DEPTH.get();
        // Hoses that feed other hoses can loop back here. At four nested fill or drain calls on
        // this thread, the call gives up. The finally block keeps the count right if a call
        // throws.
        if (depth[0] >= MAX_DEPTH) return 0;
        depth[0]++;
        try {
            HosePortHandler partner = partner();
            int budget = Math.min(resource.getAmount(), remainingBudget());
            // With no budget left the call ends here, before any spray is marked.
            if (budget <= 0) return 0;

            if (partner == null) {
                // An unconnected open end only marks a spray and reports nothing accepted.
                if (owner.isOpenOnItsOwn()) markSprayed(resource);
                return 0;
            }

            int filled;
            if (!partner.isAgainstPipe()) {
                // Partner open: push straight to its outlets
                int remaining = budget;
                int total = 0;
                for (IFluidHandler outlet : partner.localOutlets()) {
                    if (remaining <= 0) break;
                    int accepted = outlet.fill(resource.copyWithAmount(remaining), action);
                    total += accepted;
                    remaining -= accepted;
                }
                filled = total;

            } else {
                // Partner against a pipe: push into partner's outBuffer
                filled = partner.outBuffer.fill(resource.copyWithAmount(budget), action);
            }

            // Simulated moves use no budget and record no flow.
            if (action.execute() && filled > 0)
                recordAlongHose(resource.copyWithAmount(filled));
            return filled;

        } finally {
            depth[0]--;
        }
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return FluidStack.EMPTY;
        return drainInternal(resource, resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return drainInternal(FluidStack.EMPTY, maxDrain, action);
    }

    private FluidStack drainInternal(FluidStack wanted, int maxDrain, FluidAction action) {
        if (maxDrain <= 0) return FluidStack.EMPTY;
        int[] depth = DEPTH.get();
        if (depth[0] >= MAX_DEPTH) return FluidStack.EMPTY;
        depth[0]++;
        try {
            // Buffered fluid is drained first
            if (!outBuffer.isEmpty())
                return wanted.isEmpty()
                    ? outBuffer.drain(maxDrain, action)
                    : outBuffer.drain(wanted.copyWithAmount(maxDrain), action);

            HosePortHandler partner = partner();
            int remaining = Math.min(maxDrain, remainingBudget());
            // A far end against a pipe supplies fluid by pressure, not by draining through this
            // end.
            if (partner == null || remaining <= 0 || partner.isAgainstPipe())
                return FluidStack.EMPTY;

            FluidStack result = FluidStack.EMPTY;
            for (IFluidHandler outlet : partner.localOutlets()) {
                if (remaining <= 0) break;
                FluidStack drained;
                // After the first outlet gives fluid, later outlets are asked for that same fluid,
                // so adding them together keeps one fluid type.
                if (!result.isEmpty())
                    drained = outlet.drain(result.copyWithAmount(remaining), action);
                else if (!wanted.isEmpty())
                    drained = outlet.drain(wanted.copyWithAmount(remaining), action);
                else
                    drained = outlet.drain(remaining, action);
                if (drained.isEmpty()) continue;
                // The copy keeps grow from changing the stack the outlet returned.
                if (result.isEmpty()) result = drained.copy();
                else result.grow(drained.getAmount());
                remaining -= drained.getAmount();
            }
            if (action.execute() && !result.isEmpty())
                recordAlongHose(result);
            return result;

        } finally {
            depth[0]--;
        }
    }

    /* --- Save buffer and open end --- */

    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty buffer writes no tag.
        if (!outBuffer.isEmpty())
            tag.put("HoseBuffer", outBuffer.writeToNBT(registries, new CompoundTag()));
        openEnd.write(tag, registries);
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing first means a missing tag loads as an empty buffer.
        outBuffer.setFluid(FluidStack.EMPTY);
        if (tag.contains("HoseBuffer"))
            outBuffer.readFromNBT(registries, tag.getCompound("HoseBuffer"));
        openEnd.read(tag, registries);
    }
}
