// Stand-in for Create's PumpBlock: the mechanical pump block, turned along its facing (only what identifies a pump).
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No block entity is tied to this pump, so a placed pump never turns or moves fluid, unlike
 * Create's pump.
 */
public class PumpBlock extends DirectionalKineticBlock {

    public PumpBlock(Properties properties) {
        super(properties);
    }

    public static boolean isPump(BlockState state) {
        return state.getBlock() instanceof PumpBlock;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == getRotationAxis(state);
    }
}
