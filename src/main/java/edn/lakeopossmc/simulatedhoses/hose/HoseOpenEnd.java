/*
 * Lets a hose port with nothing attached act like an open pipe end, exposing one IFluidHandler
 * that spills fluid out on fill and pulls in surrounding fluid on drain. Two PipeSlots, intake for
 * drains and spill for fills, each sample once per game tick where the port opens. That can be the
 * port's own level, the world outside its ship, or a cell on another ship found through Sable.
 * Each slot keeps a Create OpenEndedPipe aimed at that cell and carries leftover fluid over when
 * the target moves. write and read persist each slot's fluid; read discards the pipes so the saved
 * fluid is reloaded when each slot is next used.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.content.fluids.OpenEndedPipe;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class HoseOpenEnd {
    /**
     * The sample point sits this far past the port face: 0.5 from the block centre plus 0.0625.
     */
    private static final double SAMPLE_DEPTH = 0.0625;
    /**
     * A point up to 1/16 block above a fluid's surface still counts as submerged.
     */
    private static final double SURFACE_SLACK = 0.0625;
    // How far, and in which steps, a spill is followed down onto another ship.
    private static final double SPILL_FALL_REACH = 16.0;
    /**
     * Depths 0, 0.25, …, 16 give 65 probes. Both values are exact in binary, so the sum reaches 16
     * exactly.
     */
    private static final double SPILL_FALL_STEP = 0.25;

    private final HoseEndpoint owner;
    private final HosePortHandler port;
    private final Handler handler = new Handler();
    /**
     * The spilling flag only decides whether a slot may sample toward the parent level.
     */
    private final PipeSlot intake = new PipeSlot(false);
    private final PipeSlot spill = new PipeSlot(true);

    HoseOpenEnd(HoseEndpoint owner, HosePortHandler port) {
        this.owner = owner;
        this.port = port;
    }

    @Nullable
    private Level level() {
        return owner.asBlockEntity().getLevel();
    }

    private BlockPos pos() {
        return owner.asBlockEntity().getBlockPos();
    }

    IFluidHandler handler() {
        return handler;
    }

    /**
     * cell is the block the pipe points into. direction is the pipe face. submerged says whether
     * the sample point is under that cell's fluid surface.
     */
    private record Sample(BlockPos cell, Direction direction, boolean submerged) {}

    private Sample sample(Level level, boolean toParent) {
        BlockPos pos = pos();
        Direction port = owner.getPortDirection();
        // For a port facing up at block (0,64,0), the point is (0.5, 65.0625, 0.5).
        double depth = 0.5 + SAMPLE_DEPTH;
        Vector3d local = new Vector3d(
                pos.getX() + 0.5 + port.getStepX() * depth,
                pos.getY() + 0.5 + port.getStepY() * depth,
                pos.getZ() + 0.5 + port.getStepZ() * depth);

        SubLevelAccess ownShip = Sable.HELPER.getContaining(level, new ChunkPos(pos));
        final boolean onShip = ownShip != null;

        if (!onShip) {
            // Off any ship, the port may still reach into a ship next to it.
            if (toParent) {
                // Spilling looks for a ship cell below that can take fluid, while drawing looks
                // for fluid on a ship that covers the point.
                Sample other = otherShipSample(level, pos, local, null);
                if (other != null) {
                    return other;
                }
            } else {
                Sample other = otherShipFluid(level, local, null);
                if (other != null) {
                    return other;
                }
            }
            return sampleAt(level, local, port);
        }

        if (toParent) {
            // On a ship, fluid spills to the parent level only when the port block has no non-air
            // neighbours. Otherwise the ship's own level is used.
            if (!isAlone(level, pos)) {
                return sampleAt(level, local, port);
            }
            Sample other = otherShipSample(level, pos, local, ownShip);
            if (other != null) {
                return other;
            }
            return worldSample(level, pos, local);
        }

        // Fluid right at the port is drawn from the ship's own level.
        if (!level.getFluidState(pos.relative(port)).isEmpty()) {
            return sampleAt(level, local, port);
        }
        // No fluid at the port, so the point is projected into world space to look for other
        // ships' fluid first, then the world.
        Vector3d world = Sable.HELPER.projectOutOfSubLevel(level, local, new Vector3d());
        Sample other = otherShipFluid(level, world, ownShip);
        if (other != null) {
            return other;
        }
        return worldSample(level, pos, local);
    }

    private Sample worldSample(Level level, BlockPos pos, Vector3d local) {
        Vector3d center = Sable.HELPER.projectOutOfSubLevel(level,
                new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), new Vector3d());
        Vector3d point = Sable.HELPER.projectOutOfSubLevel(level, local, new Vector3d());
        // The face is the axis nearest the world-space offset from block centre to sample point,
        // so a rotated ship changes which face is used.
        return sampleAt(level, point, Direction.getNearest(point.x - center.x, point.y - center.y, point.z - center.z));
    }

    // Looks for submerging fluid on another ship at the given world point.
    @Nullable
    private Sample otherShipFluid(Level level, Vector3d point, @Nullable SubLevelAccess ownShip) {
        // A box 0.02 wide only catches ships whose volume contains the point itself.
        BoundingBox3d probe = new BoundingBox3d(point.x - 0.01, point.y - 0.01, point.z - 0.01,
                point.x + 0.01, point.y + 0.01, point.z + 0.01);
        for (SubLevelAccess hit : Sable.HELPER.getAllIntersecting(level, probe)) {
            if (hit == ownShip) {
                continue;
            }
            Vector3d local = hit.logicalPose().transformPositionInverse(point, new Vector3d());
            BlockPos cell = BlockPos.containing(local.x, local.y, local.z);
            // The ship-local cell must be loaded, must belong to that same ship and must hold
            // fluid.
            if (!level.isLoaded(cell) || Sable.HELPER.getContaining(level, cell) != hit
                    || level.getFluidState(cell).isEmpty()) {
                continue;
            }
            // The pipe face is world down turned into the ship's frame.
            Sample sample = shipSample(level, hit, cell, local, new Vector3d(0, -1, 0));
            if (sample.submerged()) {
                return sample;
            }
        }
        return null;
    }

    // Follows a spill down from the port onto another ship's cell that can take
    // it; gives up at the first world cell that can't hold fluid.
    @Nullable
    private Sample otherShipSample(Level level, BlockPos pos, Vector3d local, @Nullable SubLevelAccess ownShip) {
        Vector3d point = Sable.HELPER.projectOutOfSubLevel(level, local, new Vector3d());
        Vector3d center = Sable.HELPER.projectOutOfSubLevel(level,
                new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), new Vector3d());
        // The world-space offset from block centre to sample point, used as the face when the
        // spill lands at depth 0.
        Vector3d fallback = point.sub(center, new Vector3d());
        Vector3d cell = new Vector3d(point);
        Vector3d climb = new Vector3d(point);
        for (double depth = 0; depth <= SPILL_FALL_REACH; depth += SPILL_FALL_STEP) {
            cell.set(point.x, point.y - depth, point.z);
            BoundingBox3d probe = new BoundingBox3d(cell.x - 0.01, cell.y - 0.01, cell.z - 0.01,
                    cell.x + 0.01, cell.y + 0.01, cell.z + 0.01);
            for (SubLevelAccess hit : Sable.HELPER.getAllIntersecting(level, probe)) {
                if (hit == ownShip) {
                    continue;
                }
                Vector3d shipPoint = hit.logicalPose().transformPositionInverse(cell, new Vector3d());
                BlockPos claimed = BlockPos.containing(shipPoint.x, shipPoint.y, shipPoint.z);
                if (!level.isLoaded(claimed) || Sable.HELPER.getContaining(level, claimed) != hit) {
                    continue;
                }
                boolean open = holdsFluid(level.getBlockState(claimed));
                // At depth 0 an open ship cell takes the spill directly, facing the way the port
                // points.
                if (depth == 0 && open) {
                    return shipSample(level, hit, claimed, shipPoint, fallback);
                }
                if (!open && depth > 0) {
                    // A blocked cell lets the spill settle in the cell above it.
                    Vector3d over = hit.logicalPose().transformPositionInverse(climb, new Vector3d());
                    BlockPos claimedAbove = BlockPos.containing(over.x, over.y, over.z);
                    // The cell above must be a different cell of the same ship. Otherwise the
                    // spill keeps falling.
                    if (!claimedAbove.equals(claimed) && level.isLoaded(claimedAbove)
                            && Sable.HELPER.getContaining(level, claimedAbove) == hit
                            && holdsFluid(level.getBlockState(claimedAbove))) {
                        return shipSample(level, hit, claimedAbove, over,
                                new Vector3d(0, -1, 0));
                    }
                }
            }
            BlockPos dry = BlockPos.containing(cell.x, cell.y, cell.z);
            // Below depth 0, falling stops at the first world cell that is unloaded or can't hold
            // fluid.
            if (depth > 0 && (!level.isLoaded(dry) || !holdsFluid(level.getBlockState(dry)))) {
                break;
            }
            // climb keeps the previous, higher probe point for the settle check one step down.
            climb.set(cell);
        }
        return null;
    }

    private static Sample shipSample(Level level, SubLevelAccess ship, BlockPos cell, Vector3d local, Vector3d world) {
        // The given vector is turned into the ship's frame and snapped to the nearest axis.
        Vector3d shipDirection = ship.logicalPose().transformNormalInverse(world, new Vector3d());
        Direction direction = Direction.getNearest(shipDirection.x, shipDirection.y, shipDirection.z);
        FluidState fluid = level.getFluidState(cell);
        boolean submerged = !fluid.isEmpty()
                && local.y <= cell.getY() + fluid.getHeight(level, cell) + SURFACE_SLACK;
        return new Sample(cell, direction, submerged);
    }

    // Whether fluid can sit in a block of this state.
    private static boolean holdsFluid(BlockState state) {
        return state.isAir()
                || state.canBeReplaced()
                || !state.getFluidState().isEmpty()
                || state.getBlock() instanceof LiquidBlockContainer;
    }

    private static boolean isAlone(Level level, BlockPos pos) {
        // Checks the 26 neighbours in the surrounding 3×3×3 block.
        for (BlockPos check : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (!check.equals(pos) && !level.getBlockState(check).isAir()) {
                return false;
            }
        }
        return true;
    }

    private static Sample sampleAt(Level level, Vector3d point, Direction direction) {
        BlockPos cell = BlockPos.containing(point.x, point.y, point.z);
        // An unloaded cell never counts as submerged.
        FluidState fluid = level.isLoaded(cell) ? level.getFluidState(cell) : null;
        boolean submerged = fluid != null
                && !fluid.isEmpty()
                && point.y <= cell.getY() + fluid.getHeight(level, cell) + SURFACE_SLACK;
        return new Sample(cell, direction, submerged);
    }

    private static FluidStack leftover(@Nullable IFluidHandler pipe) {
        // Only a FluidTank's contents count as leftover. The copy keeps callers from changing the
        // tank's stack.
        return pipe instanceof FluidTank tank ? tank.getFluid().copy() : FluidStack.EMPTY;
    }

    private final class Handler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Reports what the intake pipe currently holds, with a fixed 1000 mB capacity.
            return intake.held();
        }

        @Override
        public int getTankCapacity(int tank) {
            return 1000;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            // When the owner doesn't place spilled fluid, the spray is still shown but nothing is
            // accepted, so fill returns 0.
            if (!owner.placesSpilledFluid()) {
                port.markSprayed(resource);
                return 0;
            }

            Level level = level();
            if (level == null || level.isClientSide) {
                return 0;
            }

            port.markSprayed(resource);
            return spill.pipe(level).fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // A stack request drains at most the stack's own amount.
            return resource.isEmpty() ? FluidStack.EMPTY : drain(resource, resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return drain(FluidStack.EMPTY, maxDrain, action);
        }

        // Out of fluid, only what the pipe still holds can be drained.
        private FluidStack drain(FluidStack wanted, int maxDrain, FluidAction action) {
            Level level = level();
            if (level == null || level.isClientSide || maxDrain <= 0) {
                return FluidStack.EMPTY;
            }
            IFluidHandler pipe = intake.pipe(level);
            int room = maxDrain;
            // Out of fluid, the drain is capped by what the pipe holds. With maxDrain 1000 and 250
            // mB left, at most 250 is drained.
            if (!intake.sample(level).submerged) {
                room = Math.min(room, leftover(pipe).getAmount());
                if (room <= 0) {
                    return FluidStack.EMPTY;
                }
            }
            return wanted.isEmpty()
                    ? pipe.drain(room, action)
                    : pipe.drain(wanted.copyWithAmount(room), action);
        }
    }

    // An open-ended pipe kept aimed at the current sample cell, carrying its fluid over when it moves.
    private final class PipeSlot {
        private final boolean spilling;

        @Nullable
        private OpenEndedPipe pipe;

        @Nullable
        private BlockPos target;

        @Nullable
        private Direction direction;

        private FluidStack savedLeftover = FluidStack.EMPTY;
        private long sampleTick = -1L;

        @Nullable
        private Sample sample;

        private PipeSlot(boolean spilling) {
            this.spilling = spilling;
        }

        private Sample sample(Level level) {
            long now = level.getGameTime();
            // The sample is recomputed at most once per game tick. Only the spill slot may target
            // the parent level, and only if the owner allows it.
            if (sample == null || now != sampleTick) {
                sample = HoseOpenEnd.this.sample(level, spilling && owner.spillsToParentLevel());
                sampleTick = now;
            }
            return sample;
        }

        private IFluidHandler pipe(Level level) {
            Sample sample = sample(level);
            // The pipe is rebuilt whenever the target cell or face changes.
            if (pipe == null || !sample.cell.equals(target) || sample.direction != direction) {
                // held() is read before the old pipe is replaced, so its fluid can be moved
                // across.
                FluidStack carried = held();
                savedLeftover = FluidStack.EMPTY;
                // The face sits on the block behind the target and points into it, so the pipe
                // opens onto the sampled cell.
                pipe = new OpenEndedPipe(new BlockFace(sample.cell.relative(sample.direction.getOpposite()), sample.direction));
                target = sample.cell;
                direction = sample.direction;
                // Carried fluid is kept only when the new pipe's handler is a FluidTank.
                if (!carried.isEmpty() && pipe.provideHandler().getCapability() instanceof FluidTank tank) {
                    tank.setFluid(carried);
                }
            }

            // The pipe's source handling is refreshed on every call, tied to the owner's block
            // entity.
            pipe.manageSource(level, owner.asBlockEntity());
            return pipe.provideHandler().getCapability();
        }

        private FluidStack held() {
            // With no pipe yet, the fluid saved by read is reported.
            return pipe != null ? leftover(pipe.provideHandler().getCapability()) : savedLeftover;
        }
    }

    /**
     * Only non-empty stacks are written, so a missing tag means an empty slot.
     */
    void write(CompoundTag tag, HolderLookup.Provider registries) {
        FluidStack held = intake.held();
        if (!held.isEmpty()) {
            tag.put("OpenEndFluid", held.save(registries));
        }
        FluidStack spilling = spill.held();
        if (!spilling.isEmpty()) {
            tag.put("SpillFluid", spilling.save(registries));
        }
    }

    void read(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing tag reads back as an empty stack.
        intake.savedLeftover = FluidStack.parseOptional(registries, tag.getCompound("OpenEndFluid"));
        // The pipe is cleared so the next pipe() call rebuilds it and moves savedLeftover into its
        // tank.
        intake.pipe = null;
        spill.savedLeftover = FluidStack.parseOptional(registries, tag.getCompound("SpillFluid"));
        spill.pipe = null;
    }
}
