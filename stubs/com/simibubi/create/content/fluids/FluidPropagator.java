// Stand-in for Create's FluidPropagator: finds pipes, their connected faces and open ends (no flow network is simulated).
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

public class FluidPropagator {

    /** How far a pump's pressure reaches along pipes. */
    public static final int PUMP_RANGE = 16;

    public static @Nullable FluidTransportBehaviour getPipe(BlockGetter reader, BlockPos pos) {
        return BlockEntityBehaviour.get(reader, pos, FluidTransportBehaviour.TYPE);
    }

    public static List<Direction> getPipeConnections(BlockState state, FluidTransportBehaviour pipe) {
        List<Direction> list = new ArrayList<>();
        for (Direction d : Direction.values())
            if (pipe.canHaveFlowToward(state, d)) list.add(d);
        return list;
    }

    public static int getPumpRange() {
        // Fixed at 16 here; Create reads the mechanical pump range from its server config.
        return PUMP_RANGE;
    }

    /** Flow networks are not simulated by this stand-in, so there is nothing cached to reset. */
    public static void resetAffectedFluidNetworks(Level world, BlockPos start, Direction side) {
    }

    /** Whether fluid leaving pos through side would spill into the world: no pipe or fluid handler there, and room for fluid. */
    public static boolean isOpenEnd(BlockGetter reader, BlockPos pos, Direction side) {
        BlockPos connectedPos = pos.relative(side);
        BlockState connectedState = reader.getBlockState(connectedPos);
        FluidTransportBehaviour pipe = getPipe(reader, connectedPos);
        if (pipe != null && pipe.canHaveFlowToward(connectedState, side.getOpposite())) return false;
        if (reader instanceof Level level
                && level.getCapability(Capabilities.FluidHandler.BLOCK, connectedPos, side.getOpposite()) != null)
            return false;
        return connectedState.canBeReplaced() || !connectedState.getFluidState().isEmpty();
    }
}
