/*
 * Defines a nozzle block that faces the way it sprays and leaves all behaviour to its block entity
 * through IBE. Placement takes FACING from the clicked face. A wrench turn also clears the
 * capability cache, and the outline follows FACING. A static hook tells HoseConnectorBlock to
 * treat nozzles as attached to the block behind them.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A nozzle clipped onto a hose connector's flange. FACING is the spray direction, and the intake on
 * the back is fed by the connector behind it. Spraying lives in the block entity.
 */
public class PressureNozzleBlock extends WrenchableDirectionalBlock implements IBE<PressureNozzleBlockEntity> {

    /**
     * Built by simpleCodec from the properties constructor and returned by codec().
     */
    public static final MapCodec<PressureNozzleBlock> CODEC = simpleCodec(PressureNozzleBlock::new);

    // Outline: the clamp that grips the flange and the barrel on it, built facing up.
    private static final VoxelShaper SHAPE = VoxelShaper.forDirectional(
        Shapes.or(
            Block.box(3, 0, 3, 13, 5, 13),        // clamp
            Block.box(5, 5, 5, 11, 12, 11),       // barrel
            Block.box(6, 12, 6, 10, 16, 10)       // tip
        ),
        Direction.UP
    );

    // A nozzle counts as attached to the block on the side opposite its FACING, so it travels
    // with the connector behind it.
    public static void registerAttachedCheck() {
        HoseConnectorBlock.registerAttachedBehind(PressureNozzleBlock.class);
    }

    public PressureNozzleBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // UP is the direction SHAPE was built in, so a default state uses the unrotated outline.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Sprays out of the clicked face. Clicking a connector's flange face gives the flange
        // direction, which is what the connector and the nozzle look for in each other.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        // The parent turns FACING. The capability cache is cleared only when the wrench actually
        // took the action, so a refused turn leaves cached lookups alone.
        final InteractionResult result = super.onWrenched(state, context);
        // The intake is exposed on the back face only, which has just moved.
        if (result.consumesAction()) context.getLevel().invalidateCapabilities(context.getClickedPos());
        return result;
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        // A plain block does not run the block entity's destroy on its own.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // VoxelShaper turns the upward-built boxes to FACING. With FACING DOWN the clamp moves to
        // y 11..16 and the tip reaches down to y 0.
        return SHAPE.get(state.getValue(FACING));
    }

    @Override
    public Class<PressureNozzleBlockEntity> getBlockEntityClass() {
        // IBE checks the block entity it finds against this class before handing it out.
        return PressureNozzleBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PressureNozzleBlockEntity> getBlockEntityType() {
        // Read from the registry holder on every call, so it can only be used once block entity
        // types are registered.
        return HoseBlockEntities.PRESSURE_NOZZLE.get();
    }
}
