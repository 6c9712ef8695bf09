// Stand-in for Create's IWrenchable: a block the wrench rotates (click) or picks up (sneak-click).
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public interface IWrenchable {

    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (!rotated.canSurvive(level, context.getClickedPos())) return InteractionResult.PASS;
        // No sound plays here, while Create plays a rotation sound when the state changes.
        level.setBlock(context.getClickedPos(), updateAfterWrenched(rotated, context), Block.UPDATE_ALL);
        return InteractionResult.SUCCESS;
    }

    default BlockState updateAfterWrenched(BlockState newState, UseOnContext context) {
        return Block.updateFromNeighbourShapes(newState, context.getLevel(), context.getClickedPos());
    }

    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        if (player != null && !player.isCreative()) {
            for (ItemStack drop : Block.getDrops(state, serverLevel, pos, level.getBlockEntity(pos), player, context.getItemInHand()))
                player.getInventory().placeItemBackInInventory(drop);
        }
        state.spawnAfterBreak(serverLevel, pos, ItemStack.EMPTY, true);
        // No removal sound is played here, unlike Create.
        level.destroyBlock(pos, false);
        return InteractionResult.SUCCESS;
    }

    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        if (originalState.hasProperty(BlockStateProperties.FACING)) {
            Direction facing = originalState.getValue(BlockStateProperties.FACING);
            if (facing.getAxis() == targetedFace.getAxis()) return originalState;
            return originalState.setValue(BlockStateProperties.FACING, facing.getClockWise(targetedFace.getAxis()));
        }
        // Blocks with only an axis property come back unchanged here, while Create also rotates
        // axis-based blocks.
        if (originalState.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && targetedFace.getAxis().isVertical()) {
            Direction facing = originalState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return originalState.setValue(BlockStateProperties.HORIZONTAL_FACING, facing.getClockWise());
        }
        return originalState;
    }
}
