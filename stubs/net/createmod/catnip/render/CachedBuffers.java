// Stand-in for catnip's CachedBuffers: buffers for partial models and block states, cached by model, state and facing.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {

    private static final Map<List<Object>, SuperByteBuffer> CACHE = new HashMap<>();

    public static SuperByteBuffer block(BlockState toRender) {
        return CACHE.computeIfAbsent(List.of("block", toRender), k -> new SuperByteBuffer(toRender));
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return CACHE.computeIfAbsent(List.of(partial, referenceState), k -> new SuperByteBuffer(partial));
    }

    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState, Direction facing) {
        // Catnip turns the model toward facing; this stub applies no rotation, and facing only
        // splits the cache key.
        return CACHE.computeIfAbsent(List.of(partial, referenceState, facing), k -> new SuperByteBuffer(k));
    }

    public static void invalidate() {
        CACHE.clear();
    }
}
