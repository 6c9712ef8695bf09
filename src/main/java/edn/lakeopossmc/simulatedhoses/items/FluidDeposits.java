package edn.lakeopossmc.simulatedhoses.items;

import com.simibubi.create.content.fluids.transfer.GenericItemEmptying;
import com.simibubi.create.content.fluids.transfer.GenericItemFilling;

import edn.lakeopossmc.simulatedhoses.backtank.BacktankTanks;

import net.createmod.catnip.data.Pair;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for pouring a carried item's fluid into a tank and for filling
 * a carried item from tanks.
 */
public final class FluidDeposits {

    private FluidDeposits() {}

    /** Pours a carried fluid item into a tank and plays its bucket sound. */
    public static boolean pour(
            final ItemStack self,
            final IFluidHandlerItem tank,
            final ItemStack other,
            final ClickAction action,
            final Player player,
            final SlotAccess carried) {
        // Only a right-click with something carried counts, and only when the tool is a single
        // item, because its tank belongs to the whole stack.
        if (action != ClickAction.SECONDARY || other.isEmpty() || self.getCount() != 1) {
            return false;
        }

        final Level level = player.level();
        if (!GenericItemEmptying.canItemBeEmptied(level, other)) {
            return false;
        }

        // The first pass is simulated, to learn what would come out without changing the carried
        // stack.
        final FluidStack emptied = GenericItemEmptying.emptyItem(level, other, true).getFirst();
        if (emptied.isEmpty()) {
            return false;
        }
        // Partial pours are refused: all the carried fluid must fit. Returning true still consumes
        // the click.
        if (tank.fill(emptied, IFluidHandler.FluidAction.SIMULATE) < emptied.getAmount()) {
            return true;
        }

        final Pair<FluidStack, ItemStack> poured = GenericItemEmptying.emptyItem(level, other, false);
        tank.fill(poured.getFirst(), IFluidHandler.FluidAction.EXECUTE);

        final ItemStack remainder = poured.getSecond();
        // If emptying used up the carried stack, the container remainder (such as an empty bucket)
        // goes to the cursor. Otherwise it goes to the inventory, or is dropped if the inventory
        // is full.
        if (other.isEmpty()) {
            carried.set(remainder);
        } else if (!remainder.isEmpty() && !player.getInventory().add(remainder)) {
            player.drop(remainder, false);
        }

        final @Nullable SoundEvent sound = poured.getFirst().getFluid().getFluidType()
                .getSound(poured.getFirst(), SoundActions.BUCKET_EMPTY);
        player.playSound(sound != null ? sound : SoundEvents.BUCKET_EMPTY, 0.8f, 1.0f);
        return true;
    }

    /**
     * Fills a carried fillable item from the first listed tank that holds enough fluid.
     *
     * @param tanks  the container to draw from
     * @param drainable  indices of the tanks that may supply
     */
    public static boolean draw(
            final ItemStack self,
            final BacktankTanks tanks,
            final int[] drainable,
            final ItemStack other,
            final ClickAction action,
            final Player player,
            final SlotAccess carried) {
        if (action != ClickAction.SECONDARY || other.isEmpty() || self.getCount() != 1) {
            return false;
        }

        final Level level = player.level();
        if (!GenericItemFilling.canItemBeFilled(level, other)) {
            return false;
        }

        // The order of drainable sets which tank supplies first; the first one that can cover the
        // whole fill wins.
        for (final int tank : drainable) {
            final FluidStack inTank = tanks.getFluidInTank(tank);
            if (inTank.isEmpty()) {
                continue;
            }

            // This gets a copy, so the amount query can't alter the tank's own stack.
            final int required = GenericItemFilling.getRequiredAmountForItem(level, other, inTank.copy());
            // A required amount of zero or less means this item can't take this fluid. Tanks
            // holding less than one full fill are skipped.
            if (required <= 0 || required > inTank.getAmount()) {
                continue;
            }

            // The drain is executed before the fill and its result is checked, because the tank
            // may deliver less than it reported.
            final FluidStack drained = tanks.tank(tank).drain(required, IFluidHandler.FluidAction.EXECUTE);
            if (drained.getAmount() < required) {
                continue;
            }

            final ItemStack filled = GenericItemFilling.fillItem(level, required, other, drained.copy());

            if (other.isEmpty()) {
                carried.set(filled);
            } else if (!filled.isEmpty() && !player.getInventory().add(filled)) {
                player.drop(filled, false);
            }

            final @Nullable SoundEvent sound = drained.getFluid().getFluidType()
                    .getSound(drained, SoundActions.BUCKET_FILL);
            player.playSound(sound != null ? sound : SoundEvents.BUCKET_FILL, 0.8f, 1.0f);
            return true;
        }

        // The click is consumed even though nothing moved, so the carried item
        // is not stacked on top of the tool.
        return true;
    }
}
