// Stand-in for Minecraft's BoneMealItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Nothing else is tried when the block can't be grown; Minecraft then tries growing water
        // plants on the clicked side.
        if (!growCrop(context.getItemInHand(), level, context.getClickedPos())) return InteractionResult.PASS;
        if (!level.isClientSide) level.levelEvent(1505, context.getClickedPos(), 15);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Grows a bonemealable block once and uses one item; false if the block can't be grown. */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BonemealableBlock crop && crop.isValidBonemealTarget(level, pos, state)) {
            if (level instanceof ServerLevel server) {
                if (crop.isBonemealSuccess(level, level.random, pos, state)) crop.performBonemeal(server, level.random, pos, state);
                stack.shrink(1);
            }
            return true;
        }
        return false;
    }
}
