/*
 * Walks chains of hose endpoints linked either by a hose strand or by direct coupling, and finds
 * where a port can push or pull fluid. findFarEnd and chain share step, which prefers the hose
 * partner and never goes back to the endpoint it just came from. Both refuse to walk from an
 * endpoint that has both kinds of link, because it sits mid-chain. findOutlets checks, in order:
 * mated port, unloaded target, pipe ahead, real fluid tank, open end.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.content.fluids.FluidPropagator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public final class HoseNetwork {
    /**
     * Caps any walk at 16 steps, so a long or cyclic chain still ends.
     */
    private static final int MAX_CHAIN = 16;

    private HoseNetwork() {}

    @Nullable
    public static HoseEndpoint findFarEnd(HoseEndpoint start) {
        // A start with both a hose partner and a coupling lies in the middle of a chain and has no
        // single far end.
        if (hosePartner(start) != null && start.getCoupledEndpoint() != null) {
            return null;
        }

        Set<HoseEndpoint> visited = new HashSet<>();
        visited.add(start);
        HoseEndpoint previous = null;
        HoseEndpoint current = start;

        for (int i = 0; i < MAX_CHAIN; i++) {
            HoseEndpoint next = step(current, previous);
            if (next == null) {
                break;
            }
            // Revisiting an endpoint means the chain loops, and a loop has no far end.
            if (!visited.add(next)) {
                return null;
            }
            previous = current;
            current = next;
        }

        // A start with no links returns null, not itself.
        return current == start ? null : current;
    }

    @Nullable
    private static HoseEndpoint step(HoseEndpoint current, @Nullable HoseEndpoint previous) {
        HoseEndpoint hose = hosePartner(current);
        // Skipping previous stops a hose pair from bouncing back and forth between its two ends.
        if (hose != null && hose != previous) {
            return hose;
        }
        HoseEndpoint coupled = current.getCoupledEndpoint();
        return (coupled != null && coupled != previous) ? coupled : null;
    }

    @Nullable
    private static HoseEndpoint hosePartner(HoseEndpoint endpoint) {
        HoseHolderBehavior holder = endpoint.getHoseHolder();
        // Null when the endpoint holds no hose or the partner block entity isn't an endpoint.
        return holder != null && holder.getPartner() instanceof HoseEndpoint other ? other : null;
    }

    /**
     * Always includes start. Unlike findFarEnd, a loop just ends the list instead of failing.
     */
    public static List<HoseEndpoint> chain(HoseEndpoint start) {
        List<HoseEndpoint> endpoints = new ArrayList<>();
        endpoints.add(start);

        if (hosePartner(start) != null && start.getCoupledEndpoint() != null) {
            return endpoints;
        }

        HoseEndpoint previous = null;
        HoseEndpoint current = start;
        for (int i = 0; i < MAX_CHAIN; i++) {
            HoseEndpoint next = step(current, previous);
            if (next == null || endpoints.contains(next)) {
                break;
            }
            endpoints.add(next);
            previous = current;
            current = next;
        }
        return endpoints;
    }

    public static List<IFluidHandler> findOutlets(HoseEndpoint endpoint, Supplier<IFluidHandler> openEnd) {
        BlockEntity be = endpoint.asBlockEntity();
        Level level = be.getLevel();
        if (level == null) {
            return List.of();
        }

        // A mated port has no outlets of its own.
        if (endpoint.isPortMated()) {
            return List.of();
        }

        Direction pd = endpoint.getPortDirection();
        BlockPos pos = be.getBlockPos();

        BlockPos target = pos.relative(pd);
        if (!level.isLoaded(target)) {
            return List.of();
        }
        // A port facing a pipe leaves flow to the pipe network, so the hose offers no outlet
        // there.
        if (HosePressure.isAgainstPipe(level, pos, pd)) {
            return List.of();
        }

        // A real fluid handler on the target face takes precedence over treating the port as an
        // open end.
        IFluidHandler realTank = level.getCapability(Capabilities.FluidHandler.BLOCK, target, pd.getOpposite());
        if (realTank != null) {
            return List.of(realTank);
        }

        if (FluidPropagator.isOpenEnd(level, pos, pd)) {
            IFluidHandler open = openEnd.get();
            // The open end is only fetched when Create sees an open end at this face. A null
            // supplier result means no outlets.
            return open != null ? List.of(open) : List.of();
        }

        return List.of();
    }
}
