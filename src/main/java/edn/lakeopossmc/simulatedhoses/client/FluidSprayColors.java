package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Derives spray colors from whatever fluid is being moved, on the client so new fluids are covered
 * without per-fluid art. Per fluid: the average of its still texture, tinted and softened.
 */
public final class FluidSprayColors {

    /** White, used when the texture can't be read. */
    private static final int FALLBACK = 0xFFFFFF;
    /** A spray is mist, not a film. */
    private static final float AERATED = 0.25f;
    /** Lowest alpha (out of 255) a pixel needs to count; below this it is treated as transparent. */
    private static final int MIN_ALPHA = 20;

    /**
     * Keyed by texture, tint and glow flag. Entries stay until invalidate() clears them.
     */
    private static final Map<String, Integer> CACHE = new HashMap<>();
    /**
     * Keyed without the glow flag, because palettes are never lightened. Returned arrays are the
     * cached instances themselves, so callers must not write into them.
     */
    private static final Map<String, int[]> PALETTES = new HashMap<>();

    /** Indices into {@link #palette(FluidStack)}, darkest to brightest. */
    public static final int DARK = 0;
    public static final int BODY = 1;
    public static final int HOT = 2;
    public static final int PEAK = 3;
    /** Tint-multiplied palette samples, one per {@link #DARK}/{@link #BODY}/{@link #HOT}/{@link #PEAK}. */
    private static final float[] PALETTE_PICKS = {0.20f, 0.55f, 0.95f, 0.995f};
    private static final int[] FALLBACK_PALETTE = {0xCD4509, 0xD5570F, 0xE2892C, 0xEBAF46};

    /**
     * Returns 0xRRGGBB with no alpha. A null still texture falls back to white before the tint is
     * applied.
     */
    public static int of(final FluidStack fluid) {
        final IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(fluid.getFluid());
        final ResourceLocation still = props.getStillTexture(fluid);
        final int tint = props.getTintColor(fluid);

        final boolean glowing = glows(fluid);
        // A null texture puts "null" into the key, so all texture-less fluids with the same tint
        // and glow share one entry.
        final String key = still + "|" + Integer.toHexString(tint) + "|" + glowing;
        // A texture resolves once and never changes, so the decoded average is permanent.
        // The fallback result is cached too, or every spray would hit resource manager per quad.
        return CACHE.computeIfAbsent(key, k -> {
            // Glowing fluids make their own light, so we leave them saturated; everything else is
            // lifted toward white, since a spray breaks up and hangs briefly in the air.
            int color = still != null ? average(still) : FALLBACK;
            // Only the tint's RGB bytes are used; its alpha byte is ignored.
            color = multiply(color, tint);
            // With AERATED at 0.25, a channel of 100 becomes 100 + 155 * 0.25 = 138 after
            // truncation.
            return glowing ? color : lighten(color, AERATED);
        });
    }

    /** {@code [DARK, BODY, HOT, PEAK]} tint-multiplied samples of the still texture, darkest first. */
    public static int[] palette(final FluidStack fluid) {
        final IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(fluid.getFluid());
        final ResourceLocation still = props.getStillTexture(fluid);
        final int tint = props.getTintColor(fluid);

        return PALETTES.computeIfAbsent(still + "|" + Integer.toHexString(tint), k -> {
            final int[] useful = still != null ? sample(still) : null;
            if (useful == null) return FALLBACK_PALETTE;

            final int[] out = new int[PALETTE_PICKS.length];
            for (int i = 0; i < out.length; i++) {
                // The index is the pick fraction times the pixel count. With 100 pixels the picks
                // are 20, 55, 95 and 99; with one pixel every pick is index 0. The clamp keeps the
                // index from passing the last pixel.
                final int at = Math.min(useful.length - 1, (int) (PALETTE_PICKS[i] * useful.length));
                out[i] = multiply(useful[at], tint);
            }
            return out;
        });
    }

    /** Whether the fluid should be drawn at full brightness, like fire. */
    public static boolean glows(final FluidStack fluid) {
        return fluid.getFluid().getFluidType().getLightLevel(fluid) > 0;
    }

    /**
     * Cached colors assume textures never change. Clearing makes the next request decode the
     * textures again.
     */
    public static void invalidate() {
        CACHE.clear();
        PALETTES.clear();
    }

    /** Average of the texture's useful pixels (see {@link #sample}). */
    private static int average(final ResourceLocation sprite) {
        // Turns a sprite name into its file, e.g. "block/x" into "textures/block/x.png" in the
        // same namespace.
        final ResourceLocation png = sprite.withPath("textures/" + sprite.getPath() + ".png");
        final Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(png);
        if (resource.isEmpty()) return FALLBACK;

        try (InputStream in = resource.get().open(); NativeImage img = NativeImage.read(in)) {
            // Animated textures are a vertical strip of square frames; only the first frame is averaged.
            final int w = img.getWidth();
            // A 16x512 strip reads only its top 16 rows. A texture taller than it is wide is
            // treated as frames.
            final int h = Math.min(w, img.getHeight());
            long r = 0;
            long g = 0;
            long b = 0;
            // Sums are longs because 255 per pixel would overflow an int past about 8.4 million
            // pixels.
            long n = 0;

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // This value has red in the low byte and blue in bits 16–23, which is why the
                    // channel extraction below is swapped.
                    final int argb = img.getPixelRGBA(x, y);
                    final int a = argb >>> 24;
                    if (a < MIN_ALPHA) continue;

                    r += argb & 0xFF;
                    g += argb >> 8 & 0xFF;
                    b += argb >> 16 & 0xFF;
                    n++;
                }
            }
            if (n == 0) return FALLBACK;
            // Each channel average is truncated, not rounded.
            return ((int) (r / n)) << 16 | ((int) (g / n)) << 8 | (int) (b / n);
        } catch (Exception e) {
            // An unreadable texture shouldn't cost a particle its color.
            return FALLBACK;
        }
    }

    /** Useful pixels of the whole texture, ordered dim→bright, or null if there are none. */
    @Nullable
    private static int[] sample(final ResourceLocation sprite) {
        final ResourceLocation png = sprite.withPath("textures/" + sprite.getPath() + ".png");
        final Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(png);
        if (resource.isEmpty()) return null;

        try (InputStream in = resource.get().open(); NativeImage img = NativeImage.read(in)) {
            // Unlike average(), this reads every frame of an animated strip, not just the first.
            final int[] pixels = new int[img.getWidth() * img.getHeight()];
            int n = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    final int argb = img.getPixelRGBA(x, y);
                    if (argb >>> 24 < MIN_ALPHA) continue;
                    // Reorders the red-low layout into 0xRRGGBB and drops alpha.
                    pixels[n++] = (argb & 0xFF) << 16 | (argb >> 8 & 0xFF) << 8 | argb >> 16 & 0xFF;
                }
            }
            if (n == 0) return null;

            // Sorted by brightness rather than tone: a fluid's darkest pixel is still its own
            // hue, so "darker" here means "less bright".
            final Integer[] sorted = new Integer[n];
            // Boxed because a comparator sort needs objects. The object sort is stable, so pixels
            // of equal luminance keep their scan order.
            for (int i = 0; i < n; i++) sorted[i] = pixels[i];
            Arrays.sort(sorted, (a, b) -> Integer.compare(luminance(a), luminance(b)));
            return Arrays.stream(sorted).mapToInt(Integer::intValue).toArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static int luminance(final int rgb) {
        // Weights sum to 1000, so the result ranges from 0 to 255000 and fits easily in an int.
        return ((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114;
    }

    private static int multiply(final int rgb, final int tint) {
        // Dividing by 255 makes a full tint channel leave the color unchanged. Example: 0x80 *
        // 0x80 / 255 = 64.
        final int r = ((rgb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        final int g = ((rgb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        final int b = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return r << 16 | g << 8 | b;
    }

    private static int lighten(final int rgb, final float amount) {
        final int r = (rgb >> 16) & 0xFF;
        final int g = (rgb >> 8) & 0xFF;
        final int b = rgb & 0xFF;
        // An amount of 0 leaves the color as it is; 1 turns it white.
        return (int) (r + (255 - r) * amount) << 16 | (int) (g + (255 - g) * amount) << 8 | (int) (b + (255 - b) * amount);
    }

    private FluidSprayColors() {
    }
}
