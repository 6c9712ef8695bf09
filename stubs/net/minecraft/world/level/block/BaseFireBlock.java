// Stand-in for Minecraft's BaseFireBlock: fire, and where it may be placed.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        // This always gives plain fire, while Minecraft's gives soul fire on soul blocks and fits
        // the fire to its neighbours.
        return Blocks.FIRE.defaultBlockState();
    }

    /** Plain rule: an empty cell standing on a solid block. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid();
    }
}
