/*
 * Block side of the funnel that clips onto an auger connector. It handles placement, orientation
 * and the frequency-menu gesture, while sucking, flinging and dropping items live in
 * FunnelAttachmentBlockEntity through IBE. Besides FACING, the state carries ROLLED, and the
 * private helpers getFilterAxis, withFilterAxis and turnedAbout translate between ROLLED and a
 * concrete filter axis. Placement, wrenching, structure rotation and mirroring all go through
 * them, so the filter slots stay on the intended pair of faces. registerAttachedCheck has to run
 * during setup for movement checks to carry the funnel along with its connector.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A funnel mouth clipped onto a flexible auger connector's flange. FACING is the mouth, and the
 * connector sits behind it. POWERED locks it, PUSHING shows it flinging, and ROLLED picks the axis
 * that carries the brass variant's filter slots. Sucking and flinging live in the block entity.
 */
public class FunnelAttachmentBlock extends WrenchableDirectionalBlock implements IBE<FunnelAttachmentBlockEntity> {

    /**
     * The brass flag is encoded next to the properties because one class serves both funnel kinds,
     * and decoding has to rebuild the right one.
     */
    public static final MapCodec<FunnelAttachmentBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        propertiesCodec(),
        Codec.BOOL.fieldOf("brass").forGetter(FunnelAttachmentBlock::isBrass)
    ).apply(instance, FunnelAttachmentBlock::new));
    /** Locked by redstone or the link frequency; written by the block entity. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Flinging items out rather than sucking them in; written by the block entity. */
    public static final BooleanProperty PUSHING = BooleanProperty.create("pushing");
    /** Which axis perpendicular to FACING carries the filter slots. */
    public static final BooleanProperty ROLLED = BooleanProperty.create("rolled");

    // Outline: the neck that grips the flange and the wide mouth on it, built facing up.
    private static final VoxelShaper SHAPE = VoxelShaper.forDirectional(
        Shapes.or(
            Block.box(2, 0, 2, 14, 6, 14),   // neck
            Block.box(0, 6, 0, 16, 10, 16)   // mouth
        ),
        Direction.UP
    );

    /** Brass funnels get a filter; andesite ones take everything. */
    private final boolean brass;

    // A funnel counts as attached to the block on the side opposite its FACING, so it travels
    // with the auger connector behind it.
    public static void registerAttachedCheck() {
        // Reuses the connector's behind-attachment test, which covers both the funnel's own state
        // and a funnel neighbour facing away.
        HoseConnectorBlock.registerAttachedBehind(FunnelAttachmentBlock.class);
    }

    public FunnelAttachmentBlock(final BlockBehaviour.Properties properties, final boolean brass) {
        super(properties);
        this.brass = brass;
        // Facing up and unrolled match SHAPE's build direction and put the filter on the Z faces.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP)
            .setValue(POWERED, false).setValue(PUSHING, false).setValue(ROLLED, false));
    }

    /**
     * Read by the codec when encoding, so the flag round-trips.
     */
    public boolean isBrass() {
        return brass;
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds FACING.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED, PUSHING, ROLLED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The mouth faces out of the clicked face, away from the connector it was put on.
        final Direction facing = context.getClickedFace();
        // A vertical funnel shows its filter toward the player: ROLLED puts the slots on the X
        // faces. A sideways funnel keeps them on top and bottom.
        final boolean rolled = facing.getAxis().isVertical()
            && context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        // Example: a funnel placed on top while the player looks along X gets ROLLED true and a
        // filter on the X faces; a funnel facing north gets ROLLED false and a filter on top and
        // bottom.
        return defaultBlockState().setValue(FACING, facing).setValue(ROLLED, rolled);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hitResult) {
        // Sneaking with an empty main hand opens the frequency menu, the same gesture as the
        // magnetic connector's.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            // Only the server opens the menu; the client just reports success.
            if (!level.isClientSide()
                    && player instanceof ServerPlayer serverPlayer
                    && level.getBlockEntity(pos) instanceof FunnelAttachmentBlockEntity funnel) {
                // The position is written into the menu's extra data sent to the client.
                serverPlayer.openMenu(funnel, buffer -> buffer.writeBlockPos(pos));
            }
            // Success is returned on both sides whenever the gesture matches, even without a block
            // entity, so the click never falls through to the default handling.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // Any other click keeps the parent's behaviour.
        return super.useWithoutItem(state, level, pos, player, hitResult);
    }

    // Wrench: the face on the FACING axis rolls the filter to the other side axis; any other face
    // turns the funnel, filter slots included, around that face's axis.
    @Override
    public BlockState getRotatedBlockState(final BlockState originalState, final Direction targetedFace) {
        final Direction facing = originalState.getValue(FACING);
        final Direction.Axis axis = targetedFace.getAxis();
        // Cycling ROLLED swaps the filter between the two side axes without moving the mouth.
        if (facing.getAxis() == axis) return originalState.cycle(ROLLED);
        // Example: FACING up with the filter on Z, wrenched on an X face. FACING turns to a
        // horizontal direction on Z, and the filter axis, turned about X, becomes Y, so ROLLED
        // ends false.
        return withFilterAxis(originalState, facing.getClockWise(axis), turnedAbout(getFilterAxis(originalState), axis));
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        final InteractionResult result = super.onWrenched(state, context);
        // The item handler is exposed on the back face only, which may have just moved.
        if (result.consumesAction()) context.getLevel().invalidateCapabilities(context.getClickedPos());
        return result;
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        // A quarter turn swaps the X and Z filter axes; Y stays.
        final boolean quarterTurn = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        // The filter axis is taken before FACING changes, because ROLLED only means something
        // relative to the old facing.
        final Direction.Axis filter = getFilterAxis(state);
        // Example: FACING up with the filter on Z, turned 90 degrees. FACING stays up and the
        // filter becomes X, so ROLLED becomes true.
        return withFilterAxis(state, rotation.rotate(state.getValue(FACING)),
            quarterTurn ? turnedAbout(filter, Direction.Axis.Y) : filter);
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring never swaps axes, so the filter axis stays.
        return withFilterAxis(state, mirror.mirror(state.getValue(FACING)), getFilterAxis(state));
    }

    /** The axis whose two faces carry the filter slots; the block entity reads ROLLED the same way. */
    private static Direction.Axis getFilterAxis(final BlockState state) {
        // Two cases, because a vertical funnel has two horizontal side axes while a horizontal one
        // has Y and one horizontal axis.
        final Direction facing = state.getValue(FACING);
        final boolean rolled = state.getValue(ROLLED);
        if (facing.getAxis().isVertical()) return rolled ? Direction.Axis.X : Direction.Axis.Z;
        // Example: FACING north unrolled gives Y; rolled, the clockwise neighbour east gives X.
        return rolled ? facing.getClockWise().getAxis() : Direction.Axis.Y;
    }

    /** Sets FACING and the ROLLED value that puts the filter on {@code filter}, if it lies off the facing axis. */
    private static BlockState withFilterAxis(final BlockState state, final Direction facing, final Direction.Axis filter) {
        final BlockState turned = state.setValue(FACING, facing);
        // Sets ROLLED, reads the axis it would give, and keeps ROLLED only on a match. Example:
        // facing north with filter X sets ROLLED true, with filter Y sets it false. A filter on
        // the facing axis itself matches neither value and falls back to unrolled.
        return turned.setValue(ROLLED, getFilterAxis(turned.setValue(ROLLED, true)) == filter);
    }

    /** Where a quarter turn about {@code about} sends {@code axis}: itself if parallel, else the third axis. */
    private static Direction.Axis turnedAbout(final Direction.Axis axis, final Direction.Axis about) {
        // A quarter turn about an axis leaves that axis in place.
        if (axis == about) return axis;
        for (final Direction.Axis other : Direction.Axis.values()) {
            // The two remaining axes trade places, so the result is the one that is neither the
            // input nor the turning axis; for example, Z turned about X gives Y.
            if (other != axis && other != about) return other;
        }
        return axis;
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        // Runs the block entity's destroy, which drops the buffer and the caught items.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // SHAPE turns the up-built boxes so the neck sits against the connector behind and the
        // wide mouth faces FACING.
        return SHAPE.get(state.getValue(FACING));
    }

    @Override
    public Class<FunnelAttachmentBlockEntity> getBlockEntityClass() {
        // IBE uses this class to look up and cast the block entity at a position.
        return FunnelAttachmentBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FunnelAttachmentBlockEntity> getBlockEntityType() {
        // Both the brass and the andesite funnel create this same block entity type.
        return HoseBlockEntities.FUNNEL_ATTACHMENT.get();
    }
}
