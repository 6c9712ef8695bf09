package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour;
import com.simibubi.create.content.fluids.spout.FillingBySpout;
import com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.fan.processing.AllFanProcessingTypes;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessing;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the nozzle's fluid at its computed impact: processes loose items and
 * the items held by the hit block, fills a basin, and otherwise spouts the hit
 * block.
 */
public final class NozzleProcessing {
    /**
     * The most fluid banked toward a block spout.
     */
    private static final int MAX_BLOCK_BANK = 2000;
    /**
     * Minimum ticks between two block spout fills.
     */
    private static final int BLOCK_FILL_TICKS = 20;
    /**
     * Pick radius around the impact point for loose items.
     */
    private static final double ITEM_REACH = 0.8;

    private NozzleProcessing() {
    }

    /**
     * Per-nozzle state: the spouted block, the fluid banked for it, the time of
     * the last block fill, and the fluid banked per held item.
     */
    public static final class BlockProgress {
        @Nullable
        private BlockPos target;
        private int amount;
        private long lastFill = -1L;
        /**
         * Fluid banked per held item. Weak keys, so items that are no longer
         * held drop out by themselves.
         */
        private final Map<TransportedItemStack, Integer> filling = new WeakHashMap<>();
    }

    /**
     * Processes the nozzle's fluid at its impact. Nothing happens for an empty
     * fluid or no flow.
     */
    public static void apply(ServerLevel level, NozzleJet.Impact impact,
            FluidStack fluid, int moved, BlockProgress progress) {
        // An empty fluid or no flow leaves all state untouched, the bank and spout target
        // included.
        if (fluid.isEmpty() || moved <= 0) {
            return;
        }
        boolean lava = fluid.is(FluidTags.LAVA);
        FanProcessingType processing = fanFor(fluid);
        processLooseItems(level, impact, processing, lava);
        if (impact.block() != null) {
            // Held items are processed even when the block below turns out to be a basin.
            processHeldItems(level, impact.block().getBlockPos(), fluid, moved, processing, progress);
            // A basin takes the flow in place of block spouting, never both.
            if (!fillBasin(level, impact.block().getBlockPos(), fluid, moved)) {
                spoutBlock(level, impact.block().getBlockPos(), fluid, moved, progress);
            }
        } else {
            // Hitting no block drops the spout target, so the next block hit starts with an empty
            // bank.
            progress.target = null;
        }
    }

    /**
     * The Create fan processing matching the fluid — water splashing, lava
     * blasting. {@code null} for any other fluid.
     */
    @Nullable
    private static FanProcessingType fanFor(FluidStack fluid) {
        if (fluid.is(FluidTags.WATER)) {
            return AllFanProcessingTypes.SPLASHING;
        }
        return fluid.is(FluidTags.LAVA) ? AllFanProcessingTypes.BLASTING : null;
    }

    /**
     * Spawns the fan processing particles on loose items near the impact and on
     * the items held by the hit block.
     */
    public static void spawnParticles(Level level, NozzleJet.Impact impact, FluidStack fluid) {
        // Only water and lava have a fan type, so other fluids show no particles.
        FanProcessingType fan = fanFor(fluid);
        if (fan == null) {
            return;
        }
        AABB reach = new AABB(impact.point(), impact.point()).inflate(ITEM_REACH);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, reach, Entity::isAlive)) {
            fan.spawnProcessingParticles(level, item.position());
        }
        if (impact.block() == null) {
            return;
        }
        TransportedItemStackHandlerBehaviour processing = BlockEntityBehaviour.get(level, impact.block().getBlockPos(), TransportedItemStackHandlerBehaviour.TYPE);
        if (processing != null) {
            processing.handleProcessingOnAllItems(transported -> {
                fan.spawnProcessingParticles(level, processing.getWorldPositionOf(transported));
                // This is a particle-only pass: returning doNothing leaves every held item
                // unchanged.
                return TransportedItemStackHandlerBehaviour.TransportedResult.doNothing();
            });
        }
    }

    /**
     * Loose items near the impact: lava clears their fire, and items the
     * fluid's fan processing applies to are processed.
     */
    private static void processLooseItems(ServerLevel level, NozzleJet.Impact impact,
            @Nullable FanProcessingType processing, boolean lava) {
        AABB reach = new AABB(impact.point(), impact.point()).inflate(ITEM_REACH);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, reach, Entity::isAlive)) {
            if (lava) {
                item.clearFire();
            }
            if (processing != null && FanProcessing.canProcess(item, processing)) {
                FanProcessing.applyProcessing(item, processing);
            }
        }
    }

    /**
     * Items held by the hit block are filled with the fluid where possible and
     * otherwise go through the fluid's fan processing.
     */
    private static void processHeldItems(ServerLevel level, BlockPos pos, FluidStack fluid,
            int moved, @Nullable FanProcessingType processing, BlockProgress progress) {
        TransportedItemStackHandlerBehaviour handler = BlockEntityBehaviour.get(level, pos, TransportedItemStackHandlerBehaviour.TYPE);
        if (handler == null) {
            return;
        }
        handler.handleProcessingOnAllItems(transported -> {
            // Filling is tried first. Fan processing runs only when the item can't be filled with
            // this fluid.
            TransportedItemStackHandlerBehaviour.TransportedResult fillResult = fill(level, transported, fluid, moved, progress);
            if (fillResult != null) {
                return fillResult;
            }
            return processing != null
                    ? FanProcessing.applyProcessing(transported, level, processing)
                    : TransportedItemStackHandlerBehaviour.TransportedResult.doNothing();
        });
    }

    /**
     * Banks fluid toward filling a held item the way a spout would, and fills it
     * once enough is banked. {@code null} when the item can't be filled with
     * this fluid, so fan processing can follow.
     */
    @Nullable
    private static TransportedItemStackHandlerBehaviour.TransportedResult fill(ServerLevel level,
            TransportedItemStack transported, FluidStack fluid, int moved, BlockProgress progress) {
        if (!FillingBySpout.canItemBeFilled(level, transported.stack)) {
            return null;
        }
        // The amount is set to Integer.MAX_VALUE so it never limits the amount the item requires.
        int required = FillingBySpout.getRequiredAmountForItem(level, transported.stack, fluid.copyWithAmount(Integer.MAX_VALUE));
        if (required <= 0) {
            return null;
        }
        // Flow is banked per held item across calls. For example, with 250 required and 100 moved
        // per call, the item fills on the third call.
        int banked = progress.filling.getOrDefault(transported, 0) + moved;
        if (banked < required) {
            progress.filling.put(transported, banked);
            return TransportedItemStackHandlerBehaviour.TransportedResult.doNothing();
        }
        // The leftover carries over but is capped at one item's worth. With 250 required and 600
        // banked, 350 remains and is capped to 250.
        progress.filling.put(transported, Math.min(banked - required, required));
        ItemStack filled = FillingBySpout.fillItem(level, required, transported.stack, fluid.copyWithAmount(required));
        if (filled.isEmpty()) {
            return TransportedItemStackHandlerBehaviour.TransportedResult.doNothing();
        }
        // Fan progress is cleared before copying, so both the filled output and any remainder
        // start fresh.
        transported.clearFanProcessingData();
        TransportedItemStack result = transported.copy();
        result.stack = filled;
        // No remainder is left held once the fill has used up the held stack.
        TransportedItemStack remainder = transported.stack.isEmpty() ? null : transported.copy();
        List<TransportedItemStack> outputs = new ArrayList<>();
        outputs.add(result);
        return TransportedItemStackHandlerBehaviour.TransportedResult.convertToAndLeaveHeld(outputs, remainder);
    }

    /**
     * Fills a basin at the position with the flow. Returns whether a basin was
     * there, so the block is only spouted when there is none.
     */
    private static boolean fillBasin(ServerLevel level, BlockPos pos, FluidStack fluid,
            int moved) {
        // The check is by block entity type. A basin without a fluid capability still returns
        // true, so it is never spouted.
        if (!(level.getBlockEntity(pos) instanceof BasinBlockEntity)) {
            return false;
        }
        IFluidHandler basin = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        if (basin != null) {
            // Only this call's flow is offered, and the amount the basin does not take is not
            // kept.
            basin.fill(fluid.copyWithAmount(moved), IFluidHandler.FluidAction.EXECUTE);
        }
        return true;
    }

    /**
     * Banks the flow for the hit block and, at most once per
     * {@link #BLOCK_FILL_TICKS}, hands it to the block's Create spouting
     * behaviour.
     */
    private static void spoutBlock(ServerLevel level, BlockPos pos, FluidStack fluid,
            int moved, BlockProgress progress) {
        BlockState impactState = level.getBlockState(pos);
        // Farmland and mud-convertible blocks are never spouted.
        if (impactState.is(Blocks.FARMLAND)
                || impactState.is(BlockTags.CONVERTABLE_TO_MUD)) {
            // Dropping the target here makes the bank restart if the jet comes back to a spoutable
            // block.
            progress.target = null;
            return;
        }
        BlockSpoutingBehaviour spouting = BlockSpoutingBehaviour.get(level, pos);
        if (spouting == null) {
            progress.target = null;
            return;
        }
        // A new target discards whatever was banked for the previous one.
        if (!pos.equals(progress.target)) {
            progress.target = pos.immutable();
            progress.amount = 0;
        }
        // Banking continues during the cooldown, up to 2000.
        progress.amount = Math.min(progress.amount + moved, MAX_BLOCK_BANK);
        long now = level.getGameTime();
        // lastFill of -1 means no fill yet, so the first fill is immediate. The cooldown is not
        // reset on a target change, so it spans targets.
        if (progress.lastFill >= 0 && now - progress.lastFill < BLOCK_FILL_TICKS) {
            return;
        }
        try {
            // Simulate first and only fill for real when the block accepts fluid.
            if (spouting.fillBlock(level, pos, null, fluid.copyWithAmount(progress.amount), true) > 0) {
                // The cooldown starts only when the block accepted fluid. A refused simulation is
                // retried on the next call.
                progress.amount -= spouting.fillBlock(level, pos, null, fluid.copyWithAmount(progress.amount), false);
                progress.lastFill = now;
            }
        } catch (RuntimeException ignored) {
            // A failing behaviour must not break the spray.
            progress.target = null;
        }
    }
}
