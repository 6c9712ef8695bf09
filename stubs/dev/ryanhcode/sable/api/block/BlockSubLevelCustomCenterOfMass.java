// Stand-in for Sable's BlockSubLevelCustomCenterOfMass: a block's own centre of mass (block-local).
package dev.ryanhcode.sable.api.block;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3dc;

public interface BlockSubLevelCustomCenterOfMass {
    Vector3dc getCenterOfMass(BlockGetter level, BlockState state);
}
