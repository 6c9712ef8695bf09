// Stand-in for Flywheel's PartialModel: a named extra model; its baked form is set only if models are ever baked.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
    private static final Map<ResourceLocation, PartialModel> ALL = new ConcurrentHashMap<>();

    private BakedModel bakedModel;

    private PartialModel() {
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        return ALL.computeIfAbsent(modelLocation, location -> new PartialModel());
    }

    public BakedModel get() {
        // Nothing here sets bakedModel, so this gives null; Flywheel's gives the model baked at
        // resource load.
        return bakedModel;
    }
}
