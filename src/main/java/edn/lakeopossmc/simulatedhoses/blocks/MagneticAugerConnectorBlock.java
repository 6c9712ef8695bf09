/*
 * A flexible auger connector with a magnetic body and two extra states: POWERED and INVERTED.
 * POWERED starts from the redstone signal at placement and is then driven by the block entity. The
 * wrench flips INVERTED through the hose connector's shared helper. Sneaking with an empty hand
 * opens the frequency menu, and placement and everything else fall through to the auger connector.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Auger connector with a magnetic body. The block entity drives POWERED (redstone or a link
 * frequency); INVERTED is the polarity, flipped with a wrench, as on the magnetic hose connector.
 */
public class MagneticAugerConnectorBlock extends FlexibleAugerConnectorBlock {
    /**
     * These reuse the hose connector's property objects, so its helpers such as flipPolarity can
     * read and set them on this block.
     */
    public static final BooleanProperty POWERED = MagneticHoseConnectorBlock.POWERED;
    public static final BooleanProperty INVERTED = MagneticHoseConnectorBlock.INVERTED;

    public MagneticAugerConnectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both flags start false; placement may then set POWERED.
        this.registerDefaultState(this.defaultBlockState().setValue(POWERED, false).setValue(INVERTED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWERED, INVERTED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null from the parent, meaning placement is refused, passes straight through.
        return state == null ? null : state.setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Wrenching flips polarity instead of doing the parent's wrench action.
        MagneticHoseConnectorBlock.flipPolarity(context.getLevel(), context.getClickedPos(), state, context.getPlayer());
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Sneaking with an empty main hand opens the link frequency panel.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            // Only the server opens the menu. It writes the position that
            // LinkFrequencyMenu.createOnClient reads.
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MagneticAugerConnectorBlockEntity magnetic) {
                serverPlayer.openMenu(magnetic, buffer -> buffer.writeBlockPos(pos));
            }
            // Both sides report success, so the click is consumed and never reaches the parent's
            // use handling.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // Any other use goes to the auger connector's handling.
        return super.useWithoutItem(state, level, pos, player, hitResult);
    }

    @Override
    public BlockEntityType<? extends FlexibleAugerConnectorBlockEntity> getBlockEntityType() {
        // Otherwise the plain connector's block entity would be made.
        return HoseBlockEntities.MAGNETIC_AUGER_CONNECTOR.get();
    }
}
