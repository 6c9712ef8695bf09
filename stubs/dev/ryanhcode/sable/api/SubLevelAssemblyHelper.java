// Stand-in for Sable's SubLevelAssemblyHelper: moves blocks into a new sub-level's plot, posed where they stood.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Makes a sub-level holding the given blocks: each block (and its block entity data) is moved into the new plot,
     * and the sub-level's pose puts the plot back exactly where the blocks stood (through any sub-level they were on).
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks, BoundingBox3i bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel parent = Sable.HELPER.getContaining(level, anchor);
        ServerSubLevel subLevel = container.createSubLevel();
        BlockPos plotAnchor = subLevel.getPlotCenter(anchor.getY());
        BlockPos offset = plotAnchor.subtract(anchor);

        Vector3d anchorCenter = new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        subLevel.logicalPose().rotationPoint().set(plotAnchor.getX() + 0.5, plotAnchor.getY() + 0.5, plotAnchor.getZ() + 0.5);
        if (parent != null) {
            parent.logicalPose().transformPosition(anchorCenter);
            subLevel.logicalPose().orientation().set(parent.logicalPose().orientation());
        }
        subLevel.logicalPose().position().set(anchorCenter);

        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            BlockPos newPos = pos.offset(offset);
            BlockEntity oldBe = level.getBlockEntity(pos);
            CompoundTag data = oldBe != null ? oldBe.saveWithoutMetadata(level.registryAccess()) : null;
            level.setBlock(newPos, state, Block.UPDATE_CLIENTS);
            BlockEntity newBe = level.getBlockEntity(newPos);
            if (data != null && newBe != null) newBe.loadWithComponents(data, level.registryAccess());
            subLevel.getBlocks().add(newPos);
            if (parent != null) parent.getBlocks().remove(pos);
            if (state.getBlock() instanceof BlockSubLevelAssemblyListener listener) {
                listener.afterMove(level, level, state, pos, newPos);
            }
            // The old copy is emptied and dropped before the block goes, so nothing is dropped twice.
            if (oldBe instanceof Clearable clearable) clearable.clearContent();
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        return subLevel;
    }
}
