/*
 * Block side of a stationary fluid dock. The block keeps FACING and POWERED, while docked
 * connectors and paired ports are handled by FluidQuickConnectBlockEntity through IBE. Redstone
 * enters through placement and neighborChanged, which write POWERED, and isRetracted is the one
 * read of it. Wrenching turns the block and invalidates capabilities so the fluid handler is
 * queried again on its new back face. Removal runs the block entity's cleanup through IBE, and
 * after a sub-level move afterMove updates the connector's stored quick-connect position and the
 * pairing.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A fixed fluid dock. FACING is the docking front, pointing out of the face it was placed on, and
 * the fluid port is on the back. Redstone sets POWERED, which retracts the port and pops whatever
 * is docked. Docking and pairing live in the block entity.
 */
public class FluidQuickConnectBlock extends WrenchableDirectionalBlock
    implements IBE<FluidQuickConnectBlockEntity>, BlockSubLevelAssemblyListener {

    /**
     * Rebuilds the block from its properties alone; orientation and power live in the block state,
     * not in the codec.
     */
    public static final MapCodec<FluidQuickConnectBlock> CODEC = simpleCodec(FluidQuickConnectBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    // Outline: the housing, kept below the port face (1 px past the centre) so a docked flange can
    // seat on the port, and the port ring on top, built facing up.
    private static final VoxelShaper SHAPE = VoxelShaper.forDirectional(
        Shapes.or(
            Block.box(1, 0, 1, 15, 7, 15),   // housing
            Block.box(3, 7, 3, 13, 9, 13)    // port ring
        ),
        Direction.UP
    );

    public FluidQuickConnectBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Facing up matches the direction SHAPE is built in; POWERED is corrected at placement.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(POWERED, false));
    }

    /** Powered quick connects are retracted: nothing docks or pairs, and a docked connector pops. */
    public static boolean isRetracted(final BlockState state) {
        return state.getValue(POWERED);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        // Returns the properties-only codec declared above.
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds FACING.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The front faces out of the clicked face, so the port sits against the pipe or tank. POWERED
        // starts from the current signal, so placing next to a powered block needs no neighbour
        // update.
        return defaultBlockState().setValue(FACING, context.getClickedFace())
            .setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block block, final BlockPos fromPos, final boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        if (level.isClientSide) return;

        final boolean powered = level.hasNeighborSignal(pos);
        // Only a real change writes the state. UPDATE_CLIENTS syncs the client without notifying
        // neighbours.
        if (powered == state.getValue(POWERED)) return;
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        final InteractionResult result = super.onWrenched(state, context);
        // The fluid handler is exposed on the back face only, which has just moved.
        if (result.consumesAction()) context.getLevel().invalidateCapabilities(context.getClickedPos());
        return result;
    }

    // The pop and strain events run on the block entity, on both sides. Without this the server
    // never broadcasts them and the pop wobble and the strain stretch never animate.
    @Override
    protected boolean triggerEvent(final BlockState state, final Level level, final BlockPos pos, final int id, final int param) {
        // The parent's result is discarded: the event counts as handled only if a block entity is
        // present and accepts it.
        super.triggerEvent(state, level, pos, id, param);
        final BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        // Runs the block entity's destroy, which frees the docked connector and the paired port.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel, final BlockState newState,
        final BlockPos oldPos, final BlockPos newPos) {
        // The docked connector and the paired port follow the quick connect to its new position.
        if (!(resultingLevel.getBlockEntity(newPos) instanceof FluidQuickConnectBlockEntity port)) return;
        // Only a connector that still names the old position is rewritten, so a connector already
        // docked to another quick connect keeps its link.
        if (port.getCoupledConnectorPos() != null
            && resultingLevel.getBlockEntity(port.getCoupledConnectorPos()) instanceof HoseConnectorBlockEntity connector
            && oldPos.equals(connector.getQuickConnectPos())) {
            connector.setQuickConnectPos(newPos);
        }
        // The pairing is remapped from the old position to the new one, so a paired port still
        // finds this quick connect.
        port.getPairing().remap(oldPos, newPos);
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // SHAPE turns the up-built boxes toward FACING, so the housing rests against the back and
        // the port ring points out of the docking front; for example, FACING north puts the ring
        // on the north side.
        return SHAPE.get(state.getValue(FACING));
    }

    @Override
    public Class<FluidQuickConnectBlockEntity> getBlockEntityClass() {
        // IBE uses this class to look up and cast the block entity at a position.
        return FluidQuickConnectBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidQuickConnectBlockEntity> getBlockEntityType() {
        // The block entity type IBE creates for this block.
        return HoseBlockEntities.FLUID_QUICK_CONNECT.get();
    }
}
