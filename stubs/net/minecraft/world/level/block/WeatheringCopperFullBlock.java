// Stand-in for Minecraft's WeatheringCopperFullBlock: a full copper block that oxidises.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WeatheringCopperFullBlock extends Block implements WeatheringCopper {
    /**
     * Takes no weather state, unlike vanilla's constructor.
     */
    public WeatheringCopperFullBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
