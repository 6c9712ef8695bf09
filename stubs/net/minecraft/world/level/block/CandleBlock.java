// Stand-in for Minecraft's CandleBlock: only whether a state can be lit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CandleBlock extends Block {
    protected CandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean canLight(BlockState state) {
        // Tests the class, where vanilla tests the candles block tag.
        return state.getBlock() instanceof CandleBlock && state.hasProperty(BlockStateProperties.LIT) && state.hasProperty(BlockStateProperties.WATERLOGGED)
            && !state.getValue(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.WATERLOGGED);
    }
}
