/*
 * Block side of the kinetic auger port: it keeps POWERED in step with redstone, orients the port
 * from the clicked face, and hands events and the item capability to FlexibleAugerPortBlockEntity
 * through IBE. The block entity reads isRetracted and getInventorySide to decide whether docking
 * is allowed and which face carries items. Placement, neighbour updates and wrenching each refresh
 * either POWERED or the capability cache. When sub-level assembly moves the block, afterMove
 * rewrites the positions stored in the docked connector and in the pairing so that both still
 * point at the port.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Kinetic auger port. A flexible auger connector docks at the front (FACING), or another port
 * pairs with it there; the inventory sits at the back and the shaft enters through the sides.
 * Redstone retracts the port, which pops the docked connector.
 */
public class FlexibleAugerPortBlock extends DirectionalAxisKineticBlock
    implements IBE<FlexibleAugerPortBlockEntity>, BlockSubLevelAssemblyListener {
    /**
     * Reuses the vanilla powered property, so the state is saved and synced like any other block
     * state value.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public FlexibleAugerPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // POWERED starts false here; placement overwrites it with the real signal.
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    /** Powered ports are retracted: nothing docks, and a docked connector pops out. Rear ports too. */
    public static boolean isRetracted(BlockState state) {
        return state.getValue(POWERED);
    }

    /** The back, opposite the docking front, where the inventory (or a rear port's shaft) sits. */
    public static Direction getInventorySide(BlockState state) {
        // Example: FACING north gives south, the face that was clicked against when the port was
        // placed.
        return state.getValue(FACING).getOpposite();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Added after the parent's properties, so POWERED sits alongside FACING and the side axis
        // flag.
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null parent state means placement was refused, and that refusal is passed on.
        if (state == null) return null;
        // Reading the signal at placement means a port set down beside a powered block starts
        // retracted without waiting for a neighbour update.
        return state.setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected Direction getFacingForPlacement(BlockPlaceContext context) {
        // The front points out of the clicked face, so the back faces the inventory clicked on.
        return context.getClickedFace();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        // Only the server writes POWERED; clients receive it through the state sync.
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        // An unchanged signal writes nothing, so no redundant block update is sent.
        if (powered == state.getValue(POWERED)) return;
        // UPDATE_CLIENTS syncs the new state to clients without notifying neighbours.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        InteractionResult result = super.onWrenched(state, context);
        // The item handler's sides follow FACING, which may have just moved.
        if (result.consumesAction()) context.getLevel().invalidateCapabilities(context.getClickedPos());
        return result;
    }

    // The pop and strain events run on the block entity, on both sides.
    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The parent's result is discarded: the event counts as handled only if a block entity
        // exists and accepts the id.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // The docked connector and the paired port follow the port to its new position.
        if (!(resultingLevel.getBlockEntity(newPos) instanceof FlexibleAugerPortBlockEntity port)) return;
        // Only a connector that still records the old position as its dock is rewritten, so a
        // connector docked elsewhere keeps its link.
        if (port.getCoupledConnectorPos() != null
            && resultingLevel.getBlockEntity(port.getCoupledConnectorPos()) instanceof FlexibleAugerConnectorBlockEntity connector
            && oldPos.equals(connector.getDockPos())) {
            connector.setDockPos(newPos);
        }
        // The pairing is remapped from the old position to the new one as well, so a paired port
        // still finds this one.
        port.getPairing().remap(oldPos, newPos);
    }

    @Override
    public Class<FlexibleAugerPortBlockEntity> getBlockEntityClass() {
        return FlexibleAugerPortBlockEntity.class;
    }

    /**
     * The rear port overrides this with its own type, which shares the same block entity class.
     */
    @Override
    public BlockEntityType<? extends FlexibleAugerPortBlockEntity> getBlockEntityType() {
        return HoseBlockEntities.FLEXIBLE_AUGER_PORT.get();
    }
}
