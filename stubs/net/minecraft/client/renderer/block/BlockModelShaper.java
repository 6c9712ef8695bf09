// Stand-in for Minecraft's BlockModelShaper: block state to model id, and the baked model of each state.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private static final BakedModel MISSING = (state, side, random) -> List.of();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), statePropertiesToString(state));
    }

    private static String statePropertiesToString(BlockState state) {
        StringBuilder out = new StringBuilder();
        state.getValues().entrySet().stream()
                .sorted(java.util.Comparator.comparing(e -> e.getKey().getName()))
                .forEach(e -> {
                    if (!out.isEmpty()) out.append(',');
                    out.append(e.getKey().getName()).append('=').append(valueName(e.getKey(), e.getValue()));
                });
        return out.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(net.minecraft.world.level.block.state.properties.Property property, Comparable value) {
        return property.getName(value);
    }

    public BakedModel getBlockModel(BlockState state) {
        // Nothing here fills models, so every state gets MISSING, with no quads, unlike
        // Minecraft's, which falls back to its visible missing-texture cube.
        return models.getOrDefault(stateToModelLocation(state), MISSING);
    }
}
