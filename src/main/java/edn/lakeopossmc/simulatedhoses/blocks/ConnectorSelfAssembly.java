package edn.lakeopossmc.simulatedhoses.blocks;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import edn.lakeopossmc.simulatedhoses.HoseConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Assembles a placed connector into a sub-level of its own, when enabled in the config.
 */
public final class ConnectorSelfAssembly {

    private ConnectorSelfAssembly() {}

    /** Queues the connector's assembly for the next server tick. */
    public static void queue(ServerLevel level, BlockPos pos) {
        if (!HoseConfig.CONNECTOR_SELF_ASSEMBLY.get()) return;
        MinecraftServer server = level.getServer();
        // The position is made immutable because the caller's position may be mutable and could
        // change before the task runs.
        BlockPos placed = pos.immutable();
        // The task runs on the following server tick, after the placement handling that queued it,
        // such as the dock offer in setPlacedBy, has finished.
        server.tell(new TickTask(server.getTickCount() + 1, () -> assemble(level, placed)));
    }

    private static void assemble(ServerLevel level, BlockPos pos) {
        // Unloaded positions are skipped, so the task never forces a chunk to load.
        if (!level.isLoaded(pos)) return;
        // May have been broken or replaced before the tick came round.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof HoseConnectorBlock) && !(state.getBlock() instanceof FlexibleAugerConnectorBlock)) return;

        // The connector alone forms the sub-level, and its bounding box is that single block.
        List<BlockPos> blocks = List.of(pos);
        SubLevelAssemblyHelper.assembleBlocks(level, pos, blocks, BoundingBox3i.from(blocks));
    }
}
