// Stand-in for Minecraft's PostChain: reads the post-effect JSON and keeps its uniforms and size; runs no shaders.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private final JsonObject definition;
    private final Map<String, Float> uniforms = new HashMap<>();
    private int screenWidth;
    private int screenHeight;
    private int processed;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
                     ResourceLocation name) throws IOException {
        this.screenTarget = screenTarget;
        this.name = name;
        this.screenWidth = screenTarget.width;
        this.screenHeight = screenTarget.height;
        Resource resource = resourceManager.getResource(name).orElseThrow(() -> new FileNotFoundException(name.toString()));
        try (Reader reader = resource.openAsReader()) {
            this.definition = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public String getName() {
        return name.toString();
    }

    public void setUniform(String uniform, float value) {
        uniforms.put(uniform, value);
    }

    public float getUniform(String uniform) {
        return uniforms.getOrDefault(uniform, 0f);
    }

    /**
     * Only the size is recorded, unlike Minecraft's, which also resizes its targets and passes.
     */
    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void process(float partialTick) {
        processed++;
    }

    public int timesProcessed() {
        return processed;
    }

    @Override
    public void close() {
        // Only the uniforms are cleared, unlike Minecraft's, which closes its targets and passes.
        uniforms.clear();
    }
}
