/*
 * Block side of a hose end. It sets the orientation (FACING plus a side axis flag), the outline
 * and collider shapes, movement attachment and removal, while hose state lives in
 * HoseConnectorBlockEntity through IBE and RopeHolderBlock. Every orientation change, whether
 * placement, wrench, structure rotation or mirroring, goes through withSide, which turns a wanted
 * side direction into the flag via HoseShapes.sideOf so the flag stays valid for the shape tables.
 * Placing on a server queues ConnectorSelfAssembly for the new position. Removal runs the block
 * entity's destroy, except during an in-place magnetic conversion, when only the old block entity
 * is dropped.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock;
import dev.simulated_team.simulated.index.SimTags;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A hose end. FACING points out of the face it was placed on, so the flange and the fluid port on
 * the back sit against the tank or pipe. AXIS_ALONG_FIRST_COORDINATE picks a side perpendicular to
 * FACING, which the magnetic variant uses for its red slot.
 */
public class HoseConnectorBlock extends WrenchableDirectionalBlock
    implements IBE<HoseConnectorBlockEntity>, RopeHolderBlock<HoseConnectorBlockEntity>, BlockSubLevelCollisionShape {

    /**
     * Rebuilds the block from its properties alone; orientation lives in the block state.
     */
    public static final MapCodec<HoseConnectorBlock> CODEC = simpleCodec(HoseConnectorBlock::new);
    /** The winch's flag, so one HoseShapes table type serves both blocks. */
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE;

    // A connector counts as attached to the block on the side opposite its FACING.
    public static void registerAttachedCheck() {
        // Covers the magnetic connector too, because the test is an instance check.
        registerAttachedBehind(HoseConnectorBlock.class);
    }

    /**
     * The winch's two tests for any block sitting with its back against what it belongs to: it is
     * attached to the block opposite its FACING, and a neighbour to a block of this type whose
     * FACING points away from it. Instance checks also cover subclasses, such as the magnetic
     * connector.
     */
    static void registerAttachedBehind(final Class<? extends Block> type) {
        BlockMovementChecks.registerAttachedCheck((state, world, pos, direction) -> {
            // Example: FACING up, direction down means the block is attached to the one below.
            if (type.isInstance(state.getBlock()) && state.getValue(FACING) == direction.getOpposite())
                return BlockMovementChecks.CheckResult.SUCCESS;

            // Second test, seen from the neighbour: for example, with direction east, a connector
            // to the east whose FACING is east has its back against pos.
            final BlockState relativeState = world.getBlockState(pos.relative(direction));
            if (type.isInstance(relativeState.getBlock()) && relativeState.getValue(FACING) == direction)
                return BlockMovementChecks.CheckResult.SUCCESS;

            // PASS leaves the decision to the other registered checks.
            return BlockMovementChecks.CheckResult.PASS;
        });
    }

    public HoseConnectorBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // UP with the first axis matches the direction the HoseShapes tables are built in.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(AXIS_ALONG_FIRST_COORDINATE, true));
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
        // Added after FACING, so the shape tables can be keyed by both values.
        builder.add(AXIS_ALONG_FIRST_COORDINATE);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Faces out of the clicked face, so the port sits against the clicked block.
        final Direction facing = context.getClickedFace();
        // FACING is fixed first, so look directions on its axis can be skipped.
        final BlockState state = defaultBlockState().setValue(FACING, facing);
        // The side axis follows the first nearest looking direction off the facing axis, as the
        // winch picks its pipe. Only the axis matters here, so sneaking changes nothing.
        for (final Direction looking : context.getNearestLookingDirections()) {
            // Example: placed on top (FACING up) while looking steeply down and slightly north.
            // DOWN comes first and is skipped because it shares the facing axis, NORTH is next,
            // and the side axis becomes Z.
            if (looking.getAxis() != facing.getAxis()) return withSide(state, facing, looking);
        }
        return state;
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, @Nullable final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Assemble the connector on its own next tick, if enabled (see ConnectorSelfAssembly). There
        // is no dock offer: quick connects search for free connectors themselves.
        if (level instanceof ServerLevel serverLevel) ConnectorSelfAssembly.queue(serverLevel, pos);
    }

    /** The side AXIS_ALONG_FIRST_COORDINATE selects, decoded from the state. */
    private static Direction getSideDirection(final BlockState state) {
        // The flag alone stores only an axis, so the direction returned is whichever sign sideOf
        // picks and may be the opposite of the side chosen at placement.
        return HoseShapes.sideOf(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    /** Re-orients {@code state} to {@code facing}, with the axis flag picking the axis of {@code side}. */
    private static BlockState withSide(final BlockState state, final Direction facing, final Direction side) {
        // Only the axis is encoded, so a side and its opposite give the same flag.
        for (final boolean alongFirst : new boolean[]{false, true}) {
            // Tries both flag values and keeps the one whose side lies on the wanted axis.
            if (HoseShapes.sideOf(facing, alongFirst).getAxis() == side.getAxis())
                return state.setValue(FACING, facing).setValue(AXIS_ALONG_FIRST_COORDINATE, alongFirst);
        }
        // A side on the facing axis matches neither flag. Only FACING changes and the old flag
        // remains.
        return state.setValue(FACING, facing);
    }

    // Wrench rotation: turns both the facing and the side around the targeted face's axis.
    @Override
    public BlockState getRotatedBlockState(final BlockState originalState, final Direction targetedFace) {
        // The side is rebuilt from the flag, so only its axis matters from here on.
        final Direction facing = originalState.getValue(FACING);
        final Direction side = getSideDirection(originalState);
        // Example: FACING up with the side on X, wrenched on a top face. FACING stays up and the
        // side turns onto Z, which flips the flag.
        final Direction.Axis axis = targetedFace.getAxis();
        // A direction lying on the clicked face's axis stays put.
        return withSide(originalState, facing.getAxis() == axis ? facing : facing.getClockWise(axis),
            side.getAxis() == axis ? side : side.getClockWise(axis));
    }

    /**
     * Example: FACING north with the side on Y, turned 90 degrees. FACING becomes a direction on
     * X, the side stays on Y, and withSide picks the flag that gives Y for the new facing.
     */
    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        // Re-encoding through withSide keeps the axis flag consistent with the new facing.
        return withSide(state, rotation.rotate(state.getValue(FACING)), rotation.rotate(getSideDirection(state)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring keeps every axis, but the flag is worked out again because sideOf reads it
        // against the new facing.
        return withSide(state, mirror.mirror(state.getValue(FACING)), mirror.mirror(getSideDirection(state)));
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        // During the in-place swap to the magnetic variant, only drop the old block entity, so
        // destroy() does not cut the hose. The saved data is loaded into the new one.
        if (ConnectorMagnetizing.isConverting()) {
            // The old block entity is removed only when the block type changes; a state change
            // within the same block keeps it.
            if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
            // Returning here skips IBE.onRemove, so nothing is destroyed or dropped during the
            // swap.
            return;
        }
        // A plain block does not run the block entity's destroy, so the hose would stay behind and
        // no coupler would drop.
        IBE.onRemove(state, level, pos, newState);
    }

    // Rope-destroying items shear the held hose on the server.
    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hitResult) {
        // Shearing runs only on the server, where the player is a ServerPlayer, so the cast holds.
        if (!level.isClientSide && stack.is(SimTags.Items.DESTROYS_ROPE))
            return RopeHolderBlock.shearRope(this, level, pos, (ServerPlayer) player);
        // Any other item, and every client-side click, falls through to the default handling.
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // The outline table is keyed by FACING and the side flag, so an asymmetric shape follows
        // the chosen side.
        return HoseShapes.CONNECTOR.get(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(final BlockGetter level, final BlockState state) {
        // Sub-level physics collide against a separate collider table, not the outline.
        return HoseShapes.CONNECTOR_COLLIDER.get(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    @Override
    public Class<HoseConnectorBlockEntity> getBlockEntityClass() {
        // IBE uses this class to look up and cast the block entity, including the one under a
        // magnetic connector.
        return HoseConnectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HoseConnectorBlockEntity> getBlockEntityType() {
        // The block entity type IBE creates for this block.
        return HoseBlockEntities.HOSE_CONNECTOR.get();
    }
}
