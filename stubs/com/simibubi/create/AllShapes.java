// Stand-in for Create's AllShapes: the backtank outline.
package com.simibubi.create;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AllShapes {

    public static final VoxelShape BACKTANK = Shapes.or(Block.box(3, 0, 2, 13, 12, 14), Block.box(4, 12, 5, 12, 14, 11));
}
