// Stand-in for Minecraft's TextureAtlas: no textures are stitched, so every lookup gives the atlas's missing sprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    private final ResourceLocation location;
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, MISSING, 0f, 1f, 0f, 1f);
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Minecraft's atlas returns the stitched sprite for a known name and gives its missing sprite
     * only for other names.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return missing;
    }
}
