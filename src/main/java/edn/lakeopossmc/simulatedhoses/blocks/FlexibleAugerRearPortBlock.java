/*
 * Variant of the auger port whose kinetic axis runs along FACING instead of across it, so the
 * shaft joins at the back face only. POWERED handling, docking and move remapping are inherited
 * unchanged; only the placement flag, the rotation axis, the shaft face and the block entity type
 * differ.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The auger port driven through its back: the shaft enters at the back and the port turns about
 * its FACING axis. Its back holds no inventory, only an auger shaft it may trade items with.
 */
public class FlexibleAugerRearPortBlock extends FlexibleAugerPortBlock {
    public FlexibleAugerRearPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // The side axis is unused here, so it keeps one value.
        return state == null ? null : state.setValue(AXIS_ALONG_FIRST_COORDINATE, false);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Example: FACING north turns the port about the Z axis.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Example: FACING east accepts a shaft only on its west face.
        return face == state.getValue(FACING).getOpposite();
    }

    @Override
    public BlockEntityType<? extends FlexibleAugerPortBlockEntity> getBlockEntityType() {
        // A separate type, so the rear port's block entity can behave differently from the
        // side-driven one.
        return HoseBlockEntities.FLEXIBLE_AUGER_REAR_PORT.get();
    }
}
