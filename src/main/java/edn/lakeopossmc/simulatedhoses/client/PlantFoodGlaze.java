/*
 * Wraps a buffer source so that geometry another layer draws through it comes out again as a
 * green, translucent copy in the same texture. Each requested render type is mapped once, and
 * cached, to an entity-translucent type using the texture read by reflection from the type's
 * composite state. Types with no usable texture, or in another vertex format, map to empty and get
 * a consumer that draws nothing. Vertices for a mapped type pass through a wrapper that multiplies
 * in the coat colour and the instance's alpha. invalidate() empties the cache and clears the
 * failure flag.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The Plant Food film: what other layers draw through it is drawn again as a translucent green
 * sheen over the same texture. Types it can't glaze (no texture, glints, non-entity formats) are
 * dropped rather than drawn a second time.
 */
public final class PlantFoodGlaze implements MultiBufferSource {

    /* the coat's green, multiplied into every glazed vertex */
    private static final int TINT_RED = 90, TINT_GREEN = 200, TINT_BLUE = 60;

    /** Each requested type's glaze type, or empty when it is dropped. Built from the loaded render
     * types and textures, so a resource reload clears it. */
    private static final Map<RenderType, Optional<RenderType>> GLAZES = new ConcurrentHashMap<>();
    /**
     * One shared instance serves every dropped type, as it keeps no state.
     */
    private static final VertexConsumer DISCARD = new Discard();
    /** Set when the texture lookup broke; every type is then dropped until the next reload. */
    private static boolean lookupFailed;

    private final MultiBufferSource target;
    /**
     * Multiplied into each vertex's own alpha in Tinted.setColor.
     */
    private final int alpha;

    /** {@code alpha} is 0..255, the sheen's opacity where the source is opaque. */
    public PlantFoodGlaze(MultiBufferSource target, int alpha) {
        this.target = target;
        this.alpha = alpha;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Empty results are cached too, so a dropped type is checked only once. A type looked up
        // while reflection was failing stays empty until invalidate().
        Optional<RenderType> glaze = GLAZES.computeIfAbsent(type, PlantFoodGlaze::glazeFor);
        // A fresh wrapper is made for each request, around whatever buffer the target returns for
        // the glaze type.
        return glaze.isPresent() ? new Tinted(target.getBuffer(glaze.get()), alpha) : DISCARD;
    }

    /** Drops the cached glaze types; safe when nothing is cached. */
    public static void invalidate() {
        GLAZES.clear();
        // Cleared together with the cache, so the next request tries the reflective lookup again.
        lookupFailed = false;
    }

    private static Optional<RenderType> glazeFor(RenderType type) {
        // Glints and lines would come out as green streaks; other formats don't fit the entity
        // glaze type's vertices.
        if (type.format() != DefaultVertexFormat.NEW_ENTITY || type.toString().contains("glint")) {
            return Optional.empty();
        }
        // Using entityTranslucent over the same texture keeps the UVs that the source layer writes
        // valid for the copy.
        return texture(type).map(RenderType::entityTranslucent);
    }

    /** The texture a composite render type binds (its state's texture shard), read by reflection. */
    private static Optional<ResourceLocation> texture(RenderType type) {
        // After one failure no more reflection is tried, so the warning below is logged once until
        // invalidate().
        if (lookupFailed) return Optional.empty();
        try {
            Field state = field(type.getClass(), "state");
            // Not a composite type, so there is no texture to read.
            if (state == null) return Optional.empty();
            Object composite = state.get(type);
            Field textureState = composite == null ? null : field(composite.getClass(), "textureState");
            Object shard = textureState == null ? null : textureState.get(composite);
            Method cutout = shard == null ? null : method(shard.getClass(), "cutoutTexture");
            // A missing link anywhere along state, textureState and cutoutTexture means the type
            // has no readable texture, which is not treated as a failure.
            if (cutout == null) return Optional.empty();
            @SuppressWarnings("unchecked")
            Optional<ResourceLocation> texture = (Optional<ResourceLocation>) cutout.invoke(shard);
            return texture;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A thrown error, unlike a missing member, turns off glazing for every type until
            // invalidate().
            SimulatedHosesMod.LOGGER.warn("Plant Food glaze can't read render type textures, worn items won't get goo", e);
            lookupFailed = true;
            return Optional.empty();
        }
    }

    private static @Nullable Field field(Class<?> type, String name) {
        // getDeclaredField only searches one class, so the loop climbs the superclasses until the
        // field is found or the chain ends.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // declared further up, if at all
            }
        }
        return null;
    }

    private static @Nullable Method method(Class<?> type, String name) {
        // Looks for a no-argument method, climbing the superclasses the same way field() does.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // declared further up, if at all
            }
        }
        return null;
    }

    /** Passes vertices on with the coat green and the glaze's alpha multiplied into their colour. */
    private record Tinted(VertexConsumer target, int alpha) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Every call returns this wrapper rather than the target, so chained calls keep going
            // through the tint.
            target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Integer scaling by 255 is used. A white, opaque vertex with glaze alpha 128 becomes
            // (90, 200, 60, 128), and a vertex with alpha 100 gets 100 * 128 / 255 = 50.
            target.setColor(red * TINT_RED / 255, green * TINT_GREEN / 255, blue * TINT_BLUE / 255,
                alpha * this.alpha / 255);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            target.setNormal(x, y, z);
            return this;
        }
    }

    /** Takes vertices and draws nothing. */
    private static final class Discard implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Returning this keeps a caller's chained calls on the discarding consumer.
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
