// Stand-in for Minecraft's LevelRenderer: packed light at a block (no light engine here: full sky, block light from emission).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    private static final int SKY_LIGHT = 15;

    public static int getLightColor(BlockGetter level, BlockPos pos) {
        int block = level.getBlockState(pos).getLightEmission();
        return SKY_LIGHT << 20 | block << 4;
    }
}
