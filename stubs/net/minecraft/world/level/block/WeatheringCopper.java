// Stand-in for Minecraft's WeatheringCopper: the next oxidation stage of a copper block.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
    Supplier<Map<Block, Block>> NEXT_BY_BLOCK = () -> Map.of(
        Blocks.COPPER_BLOCK, Blocks.EXPOSED_COPPER,
        Blocks.EXPOSED_COPPER, Blocks.WEATHERED_COPPER,
        Blocks.WEATHERED_COPPER, Blocks.OXIDIZED_COPPER);

    /**
     * Gives the default state, where vanilla carries the given state's properties over.
     */
    default Optional<BlockState> getNext(BlockState state) {
        return Optional.ofNullable(NEXT_BY_BLOCK.get().get(state.getBlock())).map(Block::defaultBlockState);
    }
}
