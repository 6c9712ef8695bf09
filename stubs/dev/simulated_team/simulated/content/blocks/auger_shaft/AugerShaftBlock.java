// Stand-in for Simulated's AugerShaftBlock: an axis-aligned kinetic shaft that carries items.
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class AugerShaftBlock extends KineticBlock implements IBE<AugerShaftBlockEntity> {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    private final Supplier<? extends BlockEntityType<? extends AugerShaftBlockEntity>> type;

    public AugerShaftBlock(Properties properties, Supplier<? extends BlockEntityType<? extends AugerShaftBlockEntity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AXIS);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(AXIS);
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == state.getValue(AXIS);
    }

    @Override
    public Class<AugerShaftBlockEntity> getBlockEntityClass() {
        return AugerShaftBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AugerShaftBlockEntity> getBlockEntityType() {
        return this.type.get();
    }
}
