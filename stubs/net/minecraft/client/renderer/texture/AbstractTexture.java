// Stand-in for Minecraft's AbstractTexture: a texture known to the texture manager (never uploaded).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Empty here, while Minecraft's close releases the GPU texture.
     */
    @Override
    public void close() {
    }
}
