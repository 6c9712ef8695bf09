/*
 * Defines the magnetic hose connector block, which extends the plain connector with a POWERED and
 * an INVERTED (polarity) state. Placement sets POWERED from any redstone signal already at the
 * clicked position. A wrench use flips polarity through flipPolarity, which runs only on the
 * server and tells the player the new pole. Shift-using it with an empty main hand opens the block
 * entity's menu on the server. Shapes come from HoseShapes, keyed by facing and the axis flag, and
 * the sub-level center of mass sits toward the base.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.mojang.serialization.MapCodec;

import dev.ryanhcode.sable.api.block.BlockSubLevelCustomCenterOfMass;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Hose connector with a magnetic body. POWERED follows the redstone signal; INVERTED
 * ("polarity") switches between north and south. The center of mass is shifted toward
 * the block's base.
 */
public class MagneticHoseConnectorBlock extends HoseConnectorBlock implements BlockSubLevelCustomCenterOfMass {

    /** Distance from the block center toward the base at which the center of mass sits. */
    private static final double BODY_CENTER = 0.35;
    /**
     * Rebuilds the block from its Properties through the constructor, and codec() returns it.
     */
    public static final MapCodec<MagneticHoseConnectorBlock> CODEC =
            simpleCodec(MagneticHoseConnectorBlock::new);
    /** Standard redstone power state. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Polarity: true = south pole, false = north. Wrenches flip it. */
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");

    /** Message tint for north polarity. */
    private static final int NORTH_COLOR = 0xBE5143;
    /** Message tint for south polarity. */
    private static final int SOUTH_COLOR = 0x5384C3;

    public MagneticHoseConnectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both flags default to false, so a fresh block is unpowered and north.
        registerDefaultState(defaultBlockState().setValue(POWERED, false).setValue(INVERTED, false));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps the parent's properties, including FACING and
        // AXIS_ALONG_FIRST_COORDINATE, which the shape and center-of-mass methods read.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED, INVERTED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // A null from the parent means placement is refused, so null is passed through rather than
        // given a POWERED value.
        final BlockState state = super.getStateForPlacement(context);
        // Start powered if placed where a redstone signal is already present.
        return state == null ? null : state.setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        flipPolarity(context.getLevel(), context.getClickedPos(), state, context.getPlayer());
        // Returns SUCCESS on the client and CONSUME on the server, while the state change itself
        // happens only server-side inside flipPolarity.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hitResult) {
        // Only a sneaking player with an empty main hand opens the menu; every other use falls
        // through to the parent's handling.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            if (!level.isClientSide()
                    && player instanceof ServerPlayer serverPlayer
                    && level.getBlockEntity(pos) instanceof MagneticHoseConnectorBlockEntity magnetic) {
                // The block position is written into the menu's opening buffer.
                serverPlayer.openMenu(magnetic, buffer -> buffer.writeBlockPos(pos));
            }
            // Reported as handled on both sides, even though the menu is opened only on the
            // server.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return super.useWithoutItem(state, level, pos, player, hitResult);
    }

    /**
     * Toggles INVERTED on the server, plays a sound and shows the player the new polarity.
     */
    static void flipPolarity(final Level level, final BlockPos pos, final BlockState state, @Nullable final Player player) {
        // Clients return at once; UPDATE_ALL on the server's setBlock sends the new state to
        // clients and notifies neighbours.
        if (level.isClientSide()) {
            return;
        }
        // The new value is derived from the passed state, not re-read from the level, so callers
        // must pass the block's current state.
        final boolean inverted = !state.getValue(INVERTED);
        level.setBlock(pos, state.setValue(INVERTED, inverted), Block.UPDATE_ALL);
        // Volume 0.6 both ways; pitch is 1.3 when switching to south and 1.0 when switching to
        // north.
        level.playSound(null, pos, SoundEvents.COPPER_BULB_TURN_ON, SoundSource.BLOCKS,
                0.6f, inverted ? 1.3f : 1.0f);
        if (player != null) {
            // A gray polarity label is followed by the pole name tinted with the matching color,
            // and true sends it to the action bar instead of chat.
            player.displayClientMessage(
                    Component.translatable("block.simulatedhoses.magnetic_hose_connector.polarity")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)
                            .append(Component.translatable(
                                            "block.simulatedhoses.magnetic_hose_connector.polarity." + (inverted ? "south" : "north"))
                                    .withStyle(style -> style.withColor(inverted ? SOUTH_COLOR : NORTH_COLOR))),
                    true);
        }
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context) {
        // The outline shape is looked up by facing plus the axis flag, so each orientation pair
        // has its own precomputed shape.
        return HoseShapes.MAGNETIC_CONNECTOR.get(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(final BlockGetter level, final BlockState state) {
        // Physics collision inside a sub-level uses a separate collider shape table from the
        // outline shape.
        return HoseShapes.MAGNETIC_COLLIDER.get(state.getValue(FACING), state.getValue(AXIS_ALONG_FIRST_COORDINATE));
    }

    /** Shifted from the block center toward the base, opposite the facing direction. */
    @Override
    public Vector3dc getCenterOfMass(final BlockGetter level, final BlockState state) {
        final Direction base = state.getValue(FACING).getOpposite();
        // For example, facing UP gives base DOWN with step (0, -1, 0), so the result is (0.5,
        // 0.15, 0.5).
        return new Vector3d(0.5, 0.5, 0.5).add(base.getStepX() * BODY_CENTER,
                base.getStepY() * BODY_CENTER, base.getStepZ() * BODY_CENTER);
    }

    @Override
    public BlockEntityType<? extends HoseConnectorBlockEntity> getBlockEntityType() {
        // Ties this block to the magnetic connector block entity, whose instance useWithoutItem
        // expects when opening the menu.
        return HoseBlockEntities.MAGNETIC_HOSE_CONNECTOR.get();
    }
}
