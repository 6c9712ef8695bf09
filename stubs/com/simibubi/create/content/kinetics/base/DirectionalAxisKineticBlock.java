// Stand-in for Create's DirectionalAxisKineticBlock: FACING plus a flag choosing which perpendicular axis rotates.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Rotating or mirroring changes only FACING here, never the flag. Create flips the flag on quarter
 * turns of a block that faces up or down.
 */
public abstract class DirectionalAxisKineticBlock extends DirectionalKineticBlock {

    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first");

    public DirectionalAxisKineticBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS_ALONG_FIRST_COORDINATE);
        super.createBlockStateDefinition(builder);
    }

    protected boolean getAxisAlignmentForPlacement(BlockPlaceContext context) {
        return context.getHorizontalDirection().getAxis() != Direction.Axis.X;
    }

    /**
     * Placement ignores neighbouring shafts here and takes the flag from the look direction alone.
     * Create lines the axis up with adjacent shafts when it can.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, getFacingForPlacement(context))
                .setValue(AXIS_ALONG_FIRST_COORDINATE, getAxisAlignmentForPlacement(context));
    }

    /** The rotation axis: the first (alongFirst) or second of the two axes perpendicular to FACING, in X, Y, Z order. */
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        Direction.Axis facingAxis = state.getValue(FACING).getAxis();
        boolean alongFirst = state.getValue(AXIS_ALONG_FIRST_COORDINATE);
        return switch (facingAxis) {
            case X -> alongFirst ? Direction.Axis.Y : Direction.Axis.Z;
            case Y -> alongFirst ? Direction.Axis.X : Direction.Axis.Z;
            case Z -> alongFirst ? Direction.Axis.X : Direction.Axis.Y;
        };
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == getRotationAxis(state);
    }
}
