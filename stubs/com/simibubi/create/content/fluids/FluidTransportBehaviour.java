// Stand-in for Create's FluidTransportBehaviour: a pipe's faces (PipeConnection) and the pressure put on them.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Nothing here ticks, so pressure on a face moves no fluid; Create's behaviour ticks its
 * connections to carry flow between pipes.
 */
public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    public final Map<Direction, PipeConnection> interfaces = new EnumMap<>(Direction.class);

    public FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    public @Nullable PipeConnection getConnection(Direction side) {
        if (!canHaveFlowToward(blockEntity.getBlockState(), side)) return null;
        return interfaces.computeIfAbsent(side, PipeConnection::new);
    }

    public void addPressure(Direction side, boolean inbound, float pressure) {
        PipeConnection connection = getConnection(side);
        if (connection == null) return;
        connection.addPressure(inbound, pressure);
        blockEntity.sendData();
    }

    public void wipePressure() {
        interfaces.values().forEach(PipeConnection::wipePressure);
        blockEntity.sendData();
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
