// Stand-in for Simulated's AugerDistributor: a group of harvesters and the receivers their items go to.
package dev.simulated_team.simulated.content.blocks.auger_shaft.auger_groups;

import dev.ryanhcode.sable.util.LevelAccelerator;
import dev.simulated_team.simulated.content.blocks.auger_shaft.BlockHarvester;
import dev.simulated_team.simulated.content.blocks.auger_shaft.ItemReciever;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class AugerDistributor {
    private final List<ItemReciever> receivers = new ArrayList<>();
    private final Set<BlockPos> harvesters = new HashSet<>();

    public void addReceiver(ItemReciever receiver) {
        if (!this.receivers.contains(receiver)) this.receivers.add(receiver);
    }

    public void removeReceiver(ItemReciever receiver) {
        this.receivers.remove(receiver);
    }

    /** Joins every harvester connected to start through the given directions into this group. */
    public void gatherAndAssociateHarvesters(Direction[] directions, BlockPos start, Level level, LevelAccelerator accelerator) {
        Deque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(start.immutable());
        while (!open.isEmpty()) {
            BlockPos pos = open.poll();
            if (!seen.add(pos) || !level.isLoaded(pos) || !accelerator.getBlockState(pos).hasBlockEntity()) continue;
            if (!(level.getBlockEntity(pos) instanceof BlockHarvester harvester)) continue;
            harvester.simulated$setAssociatedDistributor(this);
            this.harvesters.add(pos);
            for (Direction direction : directions) open.add(pos.relative(direction));
        }
    }
}
