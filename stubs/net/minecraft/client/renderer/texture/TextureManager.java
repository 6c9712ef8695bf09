// Stand-in for Minecraft's TextureManager: textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        byPath.put(location, texture);
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // An unregistered location gives null here, while Minecraft's getTexture loads and
        // registers a SimpleTexture for it.
        return byPath.get(location);
    }
}
