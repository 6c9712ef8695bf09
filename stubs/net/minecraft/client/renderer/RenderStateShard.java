// Stand-in for Minecraft's RenderStateShard: only the texture shard, whose cutoutTexture() PlantFoodGlaze reads.
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    public static class TextureStateShard {
        private final ResourceLocation texture;

        /**
         * Takes no blur or mipmap flags, unlike Minecraft's.
         */
        public TextureStateShard(ResourceLocation texture) {
            this.texture = texture;
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.of(texture);
        }
    }
}
