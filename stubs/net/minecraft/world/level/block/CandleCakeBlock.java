// Stand-in for Minecraft's CandleCakeBlock: only whether a state can be lit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CandleCakeBlock extends Block {
    protected CandleCakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean canLight(BlockState state) {
        // Tests the class, where vanilla tests the candle cakes block tag.
        return state.getBlock() instanceof CandleCakeBlock && state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT);
    }
}
