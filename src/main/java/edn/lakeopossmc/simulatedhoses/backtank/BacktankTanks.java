package edn.lakeopossmc.simulatedhoses.backtank;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * Fluid handler over a set of single-tank handlers, exposed as one handler with a tank each.
 * <p>
 * Fills first go to tanks already holding the same fluid, in order starting from the feed tank,
 * and only then to empty ones.
 * Drains are limited to the user's feed tank, so fluid is consumed in the order they chose:
 * "both" pulls in tank order and only moves to a second tank once the first runs dry.
 */
public class BacktankTanks implements IFluidHandlerItem {
    private final ItemStack container;
    private final IFluidHandler[] tanks;
    private final int first;
    private final int[] drainable;

    /**
     * With fewer than two tanks, only tank 0 ever drains, whatever the mode. Mode 2 drains tank 0,
     * then tank 1. Any other mode names a single tank.
     */
    public BacktankTanks(ItemStack container, int pullMode, IFluidHandler... tanks) {
        this.container = container;
        this.tanks = tanks;
        if (tanks.length < 2) {
            this.first = 0;
            this.drainable = new int[] {0};
        } else if (pullMode == FluidBacktankItem.PULL_BOTH) {
            this.first = 0;
            this.drainable = new int[] {0, 1};
        } else {
            // floorMod turns any mode, even a negative one, into a valid index: -1 or 3 with two
            // tanks gives 1.
            this.first = Math.floorMod(pullMode, tanks.length);
            this.drainable = new int[] {this.first};
        }
    }

    /** The tanks the user has allowed drains from, in pull order. */
    public int[] drainable() {
        // A copy, so callers cannot change the pull order.
        return drainable.clone();
    }

    /** Every tank, drainable or not, starting with the feed tank. Never null. */
    public int[] order() {
        int[] order = new int[tanks.length];
        // The tanks rotated to start at the feed: with first = 1 and two tanks this gives {1, 0}.
        for (int i = 0; i < order.length; i++) order[i] = (first + i) % tanks.length;
        return order;
    }

    /** The backing handler behind one tank. Never null. */
    public IFluidHandler tank(int tank) {
        // Not range-checked: an index outside 0..getTanks()-1 throws.
        return tanks[tank];
    }

    @Override
    public int getTanks() {
        return tanks.length;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        // Every backing handler is single-tank, so its tank is always index 0.
        return tanks[tank].getFluidInTank(0);
    }

    @Override
    public int getTankCapacity(int tank) {
        return tanks[tank].getTankCapacity(0);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return tanks[tank].isFluidValid(0, stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return 0;
        int filled = 0;
        // Two passes: tanks already holding this fluid, then empty tanks. A tank holding a
        // different fluid is never filled. Fills ignore the drainable set.
        for (boolean matching : new boolean[] {true, false}) {
            for (int tank : order()) {
                // Checked before each tank, so a later tank is never offered zero.
                if (filled >= resource.getAmount()) return filled;
                FluidStack held = getFluidInTank(tank);
                boolean eligible = matching
                        ? !held.isEmpty() && FluidStack.isSameFluidSameComponents(held, resource)
                        : held.isEmpty();
                if (eligible) {
                    // Only the remainder is offered: of 1000, if the first tank takes 600, the
                    // next is offered 400.
                    filled += tanks[tank].fill(resource.copyWithAmount(resource.getAmount() - filled), action);
                }
            }
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return FluidStack.EMPTY;
        // The first drainable tank holding the requested fluid serves the whole request. A
        // shortfall is not made up from the other tank.
        for (int tank : drainable) {
            if (FluidStack.isSameFluidSameComponents(getFluidInTank(tank), resource)) {
                return tanks[tank].drain(resource, action);
            }
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        // Each call drains from one tank only, so "both" moves to tank 1 only once tank 0 is
        // empty.
        for (int tank : drainable) {
            if (!getFluidInTank(tank).isEmpty()) {
                return tanks[tank].drain(maxDrain, action);
            }
        }
        return FluidStack.EMPTY;
    }

    @Override
    public ItemStack getContainer() {
        // The stack given at construction. The block entity passes ItemStack.EMPTY.
        return container;
    }
}
