// Stand-in for Minecraft's FlowingFluid: a fluid with a source and a flowing form (no spreading simulated).
package net.minecraft.world.level.material;

import java.util.HashMap;
import java.util.Map;

public abstract class FlowingFluid extends Fluid {
    private final Map<Integer, FluidState> flowingStates = new HashMap<>();

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    /**
     * Falling is ignored here and in getFlowing, whereas Minecraft sets it on the returned state.
     */
    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    /** The flowing state holding amount (1..8) of this fluid. */
    public FluidState getFlowing(int amount, boolean falling) {
        FlowingFluid flowing = (FlowingFluid) getFlowing();
        synchronized (flowing.flowingStates) {
            return flowing.flowingStates.computeIfAbsent(amount, a -> new FluidState(flowing, a));
        }
    }
}
