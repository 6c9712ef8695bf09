// Stand-in for Create's BlockSpoutingBehaviour: how a spout fills a block in the world, registered per block.
package com.simibubi.create.api.behaviour.spouting;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public interface BlockSpoutingBehaviour {

    SimpleRegistry<Block, BlockSpoutingBehaviour> BY_BLOCK = SimpleRegistry.create();

    static @Nullable BlockSpoutingBehaviour get(Level level, BlockPos pos) {
        return BY_BLOCK.get(level.getBlockState(pos).getBlock());
    }

    /** Fills the block with up to the available fluid; returns the amount used. */
    int fillBlock(Level level, BlockPos pos, @Nullable SmartBlockEntity spout, FluidStack availableFluid, boolean simulate);
}
