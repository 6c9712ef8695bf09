// Stand-in for Minecraft's RenderType: named render types with their vertex format and buffer settings (and, for the
// textured ones, a state holding their texture shard); drawing draws no pixels.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class RenderType {
    private static final int BIG_BUFFER_SIZE = 4194304;
    private static final int MEDIUM_BUFFER_SIZE = 262144;
    private static final int SMALL_BUFFER_SIZE = 1536;
    private static final Map<String, RenderType> TEXTURED = new ConcurrentHashMap<>();

    private static final RenderType SOLID = new RenderType("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, BIG_BUFFER_SIZE, false);
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, BIG_BUFFER_SIZE, false);
    private static final RenderType CUTOUT = new RenderType("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, MEDIUM_BUFFER_SIZE, false);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, BIG_BUFFER_SIZE, true);
    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, SMALL_BUFFER_SIZE, false);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean sortOnUpload;
    /** Null for the untextured types; PlantFoodGlaze reads the texture from it by reflection. */
    @Nullable
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean sortOnUpload) {
        this(name, format, mode, bufferSize, sortOnUpload, null);
    }

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean sortOnUpload,
                       @Nullable CompositeState state) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return textured("entity_solid", texture, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture, true);
    }

    private static RenderType textured(String name, ResourceLocation texture, boolean sort) {
        // The type's name carries the texture, as in "entity_cutout[texture]", unlike Minecraft,
        // where each textured type keeps the plain name and the texture lives only in its state.
        return TEXTURED.computeIfAbsent(name + "[" + texture + "]", key ->
                new RenderType(key, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, MEDIUM_BUFFER_SIZE, sort,
                        new CompositeState(new RenderStateShard.TextureStateShard(texture))));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public void draw(MeshData mesh) {
        mesh.close();
    }

    @Override
    public String toString() {
        // Only the name is given, unlike Minecraft's, whose string also lists the type's state.
        return name;
    }

    /** What a textured type is drawn with: here only its texture shard. */
    static final class CompositeState {
        final RenderStateShard.TextureStateShard textureState;

        CompositeState(RenderStateShard.TextureStateShard textureState) {
            this.textureState = textureState;
        }
    }
}
