// Stand-in for Sable's LevelAccelerator: a block-state cache over a level, cleared by the caller.
package dev.ryanhcode.sable.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelAccelerator {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();

    public LevelAccelerator(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return this.level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.states.computeIfAbsent(pos.immutable(), this.level::getBlockState);
    }

    public void clearCache() {
        this.states.clear();
    }
}
