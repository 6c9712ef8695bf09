/*
 * Defines a Create kinetic hose winch block whose state encodes three linked sides: FACING is the
 * grabber side, AXIS_ALONG_FIRST_COORDINATE together with FLIPPED encodes the pipe side
 * perpendicular to it, and the shaft sits opposite the pipe. unflippedPipe decodes the pipe side
 * and withPipe encodes it again, so placement, wrench rotation, structure rotation and mirroring
 * all work out a new grabber and pipe pair and rebuild the state through withPipe. POWERED follows
 * the redstone signal at placement and on neighbour changes. The block also shears held rope with
 * rope-destroying items and binds to its block entity type through IBE.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock;
import dev.simulated_team.simulated.index.SimTags;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class HoseWinchBlock extends DirectionalAxisKineticBlock implements IBE<HoseWinchBlockEntity>, RopeHolderBlock<HoseWinchBlockEntity>, BlockSubLevelCollisionShape {
    public static final BooleanProperty MAGNETIC = BooleanProperty.create("magnetic");
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty FLIPPED = BooleanProperty.create("flipped");

    // A winch counts as attached to the block on the side opposite its FACING.
    public static void registerAttachedCheck() {
        BlockMovementChecks.registerAttachedCheck((state, world, pos, direction) -> {
            // The first check handles a winch at pos whose FACING points back along the tested
            // direction, so the block on its far side moves with it.
            if (state.getBlock() instanceof HoseWinchBlock && state.getValue(FACING) == direction.getOpposite())
                return BlockMovementChecks.CheckResult.SUCCESS;

            // The second check is the mirror case: the block at pos is the support, and the
            // neighbouring winch faces away from it, so the two move together.
            final BlockState relativeState = world.getBlockState(pos.relative(direction));
            if (relativeState.getBlock() instanceof HoseWinchBlock && relativeState.getValue(FACING) == direction)
                return BlockMovementChecks.CheckResult.SUCCESS;

            return BlockMovementChecks.CheckResult.PASS;
        });
    }

    public HoseWinchBlock(final BlockBehaviour.Properties props) {
        super(props);
        // FLIPPED is false by default, so a fresh state uses the unflipped pipe direction from the
        // table.
        registerDefaultState(defaultBlockState().setValue(MAGNETIC, false).setValue(POWERED, false).setValue(FLIPPED, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(MAGNETIC, POWERED, FLIPPED);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The parent state already holds FACING from the clicked face and an axis alignment. The
        // loop below usually replaces that alignment, because the looking list orders all six
        // directions and always holds one off the facing axis.
        BlockState state = super.getStateForPlacement(context);
        if (state == null) return null;

        // point the pipe along the nearest looking direction off the facing axis; sneaking reverses it
        final Direction grabber = state.getValue(FACING);
        for (final Direction looking : context.getNearestLookingDirections()) {
            if (looking.getAxis() != grabber.getAxis()) {
                final boolean sneak = context.getPlayer() != null && context.getPlayer().isShiftKeyDown();
                // Without sneaking the pipe points back toward the player. For example, placed on
                // a block top (FACING UP) while looking north, the pipe is SOUTH. withPipe then
                // matches the NORTH/SOUTH row with alongFirst false and sets FLIPPED true.
                state = withPipe(state, grabber, sneak ? looking : looking.getOpposite());
                break;
            }
        }

        return state.setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block block, final BlockPos fromPos, final boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        if (level.isClientSide) return;

        final boolean powered = level.hasNeighborSignal(pos);
        // Returning early skips a redundant setBlock when the power level is unchanged.
        if (powered == state.getValue(POWERED)) return;
        // UPDATE_CLIENTS only sends the new state to clients and does not notify neighbours, so
        // this cannot trigger itself again.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
    }

    // Pipe direction, decoded from FACING, AXIS_ALONG_FIRST_COORDINATE and FLIPPED.
    public static Direction getPipeDirection(final BlockState state) {
        final Direction pipe = unflippedPipe(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
        return state.getValue(FLIPPED) ? pipe.getOpposite() : pipe;
    }

    private static Direction unflippedPipe(final Direction grabber, final boolean alongFirst) {
        // Each grabber maps to one of two perpendicular directions, and the two choices lie on
        // different axes. Both of them are perpendicular to the grabber, so any pipe perpendicular
        // to the grabber matches exactly one row, either directly or when flipped.
        return switch (grabber) {
            case DOWN, UP -> alongFirst ? Direction.WEST : Direction.NORTH;
            case NORTH -> alongFirst ? Direction.EAST : Direction.UP;
            case SOUTH -> alongFirst ? Direction.WEST : Direction.UP;
            case EAST -> alongFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alongFirst ? Direction.UP : Direction.NORTH;
        };
    }

    /** Re-orients {@code state} so the grabber points at {@code grabber} and the pipe exits {@code pipe}. */
    public static BlockState withPipe(final BlockState state, final Direction grabber, final Direction pipe) {
        for (final boolean alongFirst : new boolean[]{false, true}) {
            final Direction unflipped = unflippedPipe(grabber, alongFirst);
            // A candidate is used when it lies on the pipe's axis. FLIPPED records whether the
            // pipe is the opposite of the table value. For example, with grabber EAST and pipe
            // DOWN, false gives SOUTH (no match) and true gives UP, so FLIPPED becomes true.
            if (unflipped != pipe && unflipped != pipe.getOpposite()) continue;
            return state.setValue(FACING, grabber).setValue(AXIS_ALONG_FIRST_COORDINATE, alongFirst)
                .setValue(FLIPPED, unflipped != pipe);
        }
        // Reached only when the pipe lies on the grabber's own axis; the axis and FLIPPED values
        // are then kept from the input state.
        return state.setValue(FACING, grabber);
    }

    // Wrench rotation: rotates both the facing and the pipe around the targeted face's axis.
    @Override
    public BlockState getRotatedBlockState(final BlockState originalState, final Direction targetedFace) {
        final Direction grabber = originalState.getValue(FACING);
        final Direction pipe = getPipeDirection(originalState);
        final Direction.Axis axis = targetedFace.getAxis();
        // Both sides turn clockwise around the targeted face's axis unless they already lie on it.
        // A rotation keeps them perpendicular, so withPipe always finds a match here.
        final Direction newGrabber = grabber.getAxis() == axis ? grabber : grabber.getClockWise(axis);

        return withPipe(originalState, newGrabber, pipe.getAxis() == axis ? pipe : pipe.getClockWise(axis));
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        // Both directions are transformed before rebuilding, because the AXIS and FLIPPED encoding
        // depends on the grabber and cannot be rotated on its own.
        return withPipe(state, rotation.rotate(state.getValue(FACING)), rotation.rotate(getPipeDirection(state)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        return withPipe(state, mirror.mirror(state.getValue(FACING)), mirror.mirror(getPipeDirection(state)));
    }

    // The shaft sits opposite the pipe.
    public static Direction getShaftDirection(final BlockState state) {
        return getPipeDirection(state).getOpposite();
    }

    @Override
    public boolean hasShaftTowards(final LevelReader level, final BlockPos pos, final BlockState state, final Direction face) {
        // Only the single shaft face accepts a kinetic connection, so the shaft turns when the
        // pipe turns.
        return face == getShaftDirection(state);
    }

    @Override
    protected Direction getFacingForPlacement(final BlockPlaceContext context) {
        return context.getClickedFace();
    }

    @Override
    protected boolean getAxisAlignmentForPlacement(final BlockPlaceContext context) {
        // True unless the player faces east or west. The placement loop above normally overrides
        // this anyway.
        return context.getHorizontalDirection().getAxis() != Direction.Axis.X;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // The shape key leaves out FLIPPED, so the pipe and shaft sides share one outline.
        return HoseShapes.WINCH.get(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(final BlockGetter level, final BlockState state) {
        // Sub-level physics uses a separate, thinner collider looked up with the same key.
        return HoseShapes.THIN_COLLIDER.get(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    // Rope-destroying items shear the held rope on the server.
    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hitResult) {
        // The cast is valid only on the server side, which the isClientSide check ensures. On the
        // client, and for other items, handling falls through to the parent.
        if (!level.isClientSide && stack.is(SimTags.Items.DESTROYS_ROPE))
            return RopeHolderBlock.shearRope(this, level, pos, (ServerPlayer) player);
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    public Class<HoseWinchBlockEntity> getBlockEntityClass() {
        return HoseWinchBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HoseWinchBlockEntity> getBlockEntityType() {
        return HoseBlockEntities.HOSE_WINCH.get();
    }
}
