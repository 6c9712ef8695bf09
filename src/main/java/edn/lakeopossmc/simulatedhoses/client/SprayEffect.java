/*
 * Turns one spray file's JSON object into a fixed set of hose spray settings, then answers
 * render-time questions from them. `parse` wraps the private constructor. The constructor checks
 * the keys and picks the style, then fills every setting the file omits from that style's
 * `DEFAULTS` entry. It also collects fluid ids, tags and the paint group, and groups the textures
 * lying directly in the chosen folder into shapes, each with optional gloss, glow and flow layers.
 * Afterwards `match` ranks how strongly the effect claims a fluid. The sprite accessors look up
 * atlas sprites on first use and keep them, and the colour methods resolve tint, palette, glow and
 * shine for each fluid stack.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import edn.lakeopossmc.simulatedhoses.fluids.PaintColors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A hose spray effect read from a spray file: the fluids it applies to, its style, the folder of
 * textures its shapes come from, and the settings for its look, shape and splash.
 *
 * <p>Settings a file leaves out come from the defaults of its style. Unknown settings, and
 * settings the chosen style ignores, are reported as warnings instead of failing the file.</p>
 */
public final class SprayEffect {

    /**
     * Selects both the `DEFAULTS` object and the `UNUSED` set. `SPRAY` makes every texture in the
     * folder its own shape, while the other styles attach suffixed layer textures to a body, and
     * only `VISCOUS` accepts "rock" as its spin.
     */
    public enum Style { SPRAY, GLOB, MOLTEN, VISCOUS }

    /** How a spray's colour is worked out. */
    public enum Tint { FLUID, DYE, NONE, FIXED }

    // each style's defaults, filling in whatever a file leaves out
    private static final Map<Style, JsonObject> DEFAULTS = Map.of(
        Style.SPRAY, JsonParser.parseString("""
            {"tint": "fluid", "emissive": "auto", "size": 0.16, "hose_size": 0.14, "flow_growth": 1.4, "hose_flow_growth": 1.0,
             "count": [2, 3], "spin": 0.15, "mist": 3.0,
             "splash": {"chance": 0.6, "count": [1, 2], "speed": 0.07, "lift": 0.09, "size": 0.6, "lifetime": [6, 4]}}
            """).getAsJsonObject(),
        Style.GLOB, JsonParser.parseString("""
            {"tint": "dye", "emissive": false, "size": 0.22, "hose_size": 0.18, "flow_growth": 0.9, "hose_flow_growth": 0.9,
             "count": [1, 1], "spin": 0.12, "shine_color": "auto", "shine": 1.0,
             "splash": {"count": [2, 5], "speed": [0.08, 0.14], "lift": [0.1, 0.12], "size": [0.5, 0.35], "lifetime": [10, 7]}}
            """).getAsJsonObject(),
        Style.MOLTEN, JsonParser.parseString("""
            {"emissive": true, "size": 0.23, "hose_size": 0.18, "flow_growth": 1.2, "hose_flow_growth": 1.0,
             "count": [1, 2], "spin": 0.08, "stretch": 0.6, "fresh_stretch": 0.8, "smoke_chance": 0.06,
             "splash": {"count": [2, 4], "speed": [0.07, 0.1], "lift": [0.08, 0.1], "size": [0.45, 0.35], "lifetime": [10, 7]}}
            """).getAsJsonObject(),
        Style.VISCOUS, JsonParser.parseString("""
            {"tint": "none", "emissive": false, "size": 0.22, "hose_size": 0.18, "flow_growth": 1.0, "hose_flow_growth": 1.0,
             "count": [1, 2], "spin": 0.05, "stretch": 0.6, "fresh_stretch": 0.48, "shed_chance": 0.0,
             "shine_color": "#FFFFFF", "shine": 0.85,
             "splash": {"count": [1, 3], "speed": [0.025, 0.05], "lift": 0.06, "size": [0.4, 0.3], "lifetime": [12, 9]}}
            """).getAsJsonObject());

    // every setting a spray file may have
    private static final Set<String> FIELDS = Set.of("fluids", "style", "textures", "priority", "tint", "palette", "emissive", "shine_color", "shine", "size", "hose_size",
        "flow_growth", "hose_flow_growth", "count", "spin", "stretch", "fresh_stretch", "shed_chance",
        "smoke_chance", "mist", "splash");
    /**
     * Keys allowed inside the "splash" object; any other key there is only warned about, never
     * rejected.
     */
    private static final Set<String> SPLASH_FIELDS = Set.of("chance", "count", "speed", "lift", "size", "lifetime");
    // the settings each style ignores, warned about at load when a file sets them
    private static final Map<Style, Set<String>> UNUSED = Map.of(
        Style.SPRAY, Set.of("palette", "shine_color", "shine", "stretch", "fresh_stretch", "shed_chance", "smoke_chance"),
        Style.GLOB, Set.of("palette", "stretch", "fresh_stretch", "shed_chance", "smoke_chance", "mist"),
        Style.MOLTEN, Set.of("tint", "shine_color", "shine", "shed_chance", "mist"),
        Style.VISCOUS, Set.of("palette", "smoke_chance", "mist"));

    /**
     * Suffixes marking layer textures: for a non-spray style, "drop_1_gloss" becomes the gloss
     * layer of the body "drop_1" rather than a shape of its own.
     */
    private static final String GLOSS = "_gloss", GLOW = "_glow", FLOW = "_flow";
    // the entry in `fluids` that claims every fluid PaintColors knows a dye for
    private static final String PAINT_GROUP = "@paint";

    public final ResourceLocation id;
    public final Style style;
    /**
     * Read from the file, or 0 when absent; the int cast drops any fraction, so 2.9 becomes 2.
     */
    final int priority;
    private final List<ResourceLocation> fluidIds;
    private final List<TagKey<Fluid>> fluidTags;
    private final boolean paintGroup;
    /**
     * Parallel arrays indexed by shape. `bodies` always has every entry filled; a layer array
     * holds null wherever that body has no matching suffixed texture.
     */
    private final ResourceLocation[] bodies, gloss, glow, flow;
    @Nullable
    private TextureAtlasSprite[][] sprites;   // [layer][shape], looked up from the atlas on first ask

    // the look
    private final Tint tint;
    /**
     * Used only by `FIXED`; every other tint stores white here.
     */
    private final int tintRgb;
    @Nullable
    private final int[] palette;             // four colours, darkest to brightest
    @Nullable
    private final Boolean emissive;          // null = the fluid's own signal decides
    @Nullable
    private final Integer shineRgb;          // null = auto: derived from the spray colour
    final float shine;
    // the shape
    final float size, hoseSize, flowGrowth, hoseFlowGrowth;
    /**
     * A count is read as [least, extra], with `minCount` clamped to at least 1 and `extraCount` to
     * at least 0.
     */
    final int minCount, extraCount;
    final float spin;
    /**
     * True only when spin is the string "rock", which the constructor refuses for any style but
     * `VISCOUS`; `spin` is then stored as 0.
     */
    final boolean rock;
    final float stretch, freshStretch, shed, smoke;
    final float mist;
    // the splash
    final float splashChance;
    final int minSplash, extraSplash;
    /**
     * Each pair is a least value and an extra amount taken from a splash range; a single number in
     * the file gives 0 extra.
     */
    final double splashSpeed, extraSplashSpeed, splashLift, extraSplashLift;
    final float minSplashSize, extraSplashSize;
    final int minSplashLifetime, extraSplashLifetime;

    /**
     * The order of steps matters: the style must be known before the defaults and the
     * ignored-settings list can be looked up, and the texture folder must be read before layers
     * can be wired.
     */
    private SprayEffect(final ResourceLocation id, final JsonObject json, final Set<ResourceLocation> textures, final boolean fallback,
                        final Consumer<String> warn) {
        this.id = id;
        // Unknown keys only produce warnings, so a typo never stops the file from loading.
        for (final var key : json.keySet())
            if (!FIELDS.contains(key))
                warn.accept("unknown setting \"" + key + "\", it does nothing (a typo?)");
        style = style(json);
        final JsonObject defaults = DEFAULTS.get(style);
        for (final var key : UNUSED.get(style))
            if (json.has(key))
                warn.accept("\"" + key + "\" does nothing for the " + style.name().toLowerCase(Locale.ROOT) + " style");
        // `asNumber` refuses a quoted number such as "5" here, as it does for every numeric
        // setting.
        priority = json.has("priority") ? (int) asNumber(json.get("priority"), "priority") : 0;
        // claim the fluids: fluid ids, #tags, and the paint group
        fluidIds = new ArrayList<>();
        fluidTags = new ArrayList<>();
        var paint = false;
        if (json.has("fluids")) {
            // A non-array "fluids" or a non-string entry makes Gson throw, and `parse` turns that
            // into a `JsonParseException`.
            for (final var entry : json.getAsJsonArray("fluids")) {
                final var name = entry.getAsString();
                if (name.equals(PAINT_GROUP)) { paint = true; continue; }
                final var tag = name.startsWith("#");
                // The "#" is stripped before parsing, so "#minecraft:water" becomes a tag and
                // "minecraft:water" an id; an entry `tryParse` rejects is skipped with a warning
                // rather than failing the file.
                final var location = ResourceLocation.tryParse(tag ? name.substring(1) : name);
                if (location == null) { warn.accept("\"" + name + "\" in fluids isn't a fluid ID or #tag, skipped"); continue; }
                if (tag) fluidTags.add(TagKey.create(Registries.FLUID, location));
                else fluidIds.add(location);
            }
        } else if (!fallback) {
            // With `fallback` set and no list, every fluid list stays empty and `paintGroup` stays
            // false, so `match` returns 0 for any fluid.
            throw new JsonParseException("no \"fluids\" list, so it can't apply to any fluid");
        }
        paintGroup = paint;
        // read the texture folder
        if (!json.has("textures")) throw new JsonParseException("no \"textures\" folder");
        final var folder = ResourceLocation.tryParse(json.get("textures").getAsString());
        if (folder == null) throw new JsonParseException("\"textures\" isn't a namespace:folder");
        // The trailing slash stops the folder "drops" from also claiming paths under "dropsx/".
        // With folder "mymod:drops", the path "drops/drop_1" is kept as "drop_1", while
        // "drops/big/drop_1" fails the subfolder check.
        final var prefix = folder.getPath().endsWith("/") ? folder.getPath() : folder.getPath() + "/";
        final var names = new ArrayList<String>();
        for (final var texture : textures)
            if (texture.getNamespace().equals(folder.getNamespace())
                && texture.getPath().startsWith(prefix)
                && texture.getPath().indexOf('/', prefix.length()) < 0) // straight in the folder, not a subfolder
                names.add(texture.getPath().substring(prefix.length()));
        // Sorting fixes each shape's index, so "drop_2" becomes shape 1 and "drop_10" shape 2,
        // whatever order the set gave.
        names.sort(NATURAL);
        // a spray uses every texture as its own shape; the other styles treat _gloss, _glow and
        // _flow textures as layers of the body with the same name
        final var bodyNames = new ArrayList<String>();
        for (final var name : names)
            if (style == Style.SPRAY || (!name.endsWith(GLOSS) && !name.endsWith(GLOW) && !name.endsWith(FLOW)))
                bodyNames.add(name);
        // The message gains an extra clause when the folder held only layer textures, such as a
        // lone "drop_1_gloss".
        if (bodyNames.isEmpty()) throw new JsonParseException("no textures in assets/" + folder.getNamespace()
            + "/textures/hose_spray/" + prefix + (names.isEmpty() ? "" : " other than layers; each shape needs a plain body texture too"));
        // wire them together
        final var count = bodyNames.size();
        bodies = new ResourceLocation[count];
        gloss = new ResourceLocation[count];
        glow = new ResourceLocation[count];
        flow = new ResourceLocation[count];
        // shapes missing layers are reported in one line each, not one warning per shape
        final var noGlow = new ArrayList<String>();
        final var noGloss = new ArrayList<String>();
        for (var i = 0; i < count; i++) {
            final var body = bodyNames.get(i);
            // Every reference points under "hose_spray/" in the folder's namespace; see `sprite`.
            bodies[i] = sprite(folder, prefix + body);
            gloss[i] = names.contains(body + GLOSS) ? sprite(folder, prefix + body + GLOSS) : null;
            glow[i] = names.contains(body + GLOW) ? sprite(folder, prefix + body + GLOW) : null;
            flow[i] = names.contains(body + FLOW) ? sprite(folder, prefix + body + FLOW) : null;
            // A molten shape needs both glow and flow to count as glowing, so one missing layer is
            // enough to list it.
            if (style == Style.MOLTEN && (glow[i] == null || flow[i] == null)) noGlow.add(body);
            if ((style == Style.GLOB || style == Style.VISCOUS) && gloss[i] == null) noGloss.add(body);
        }
        if (!noGlow.isEmpty()) warn.accept(String.join(", ", noGlow) + " need both a " + GLOW + " and a " + FLOW + " texture to glow");
        if (!noGloss.isEmpty()) warn.accept(String.join(", ", noGloss) + " have no " + GLOSS + " texture, so they won't shine");
        // the surface look
        final var tintName = string(json, defaults, "tint", "none");
        // Any value starting with "#" is taken as a fixed colour, and `color` then insists on
        // exactly six hex digits.
        if (tintName.startsWith("#")) {
            tint = Tint.FIXED;
            tintRgb = color(tintName, "tint");
        } else {
            tint = switch (tintName) {
                case "fluid" -> Tint.FLUID;
                case "dye" -> Tint.DYE;
                case "none" -> Tint.NONE;
                default -> throw new JsonParseException("\"tint\" must be \"fluid\", \"dye\", \"none\" or a #RRGGBB colour");
            };
            tintRgb = 0xFFFFFF;
        }
        // The palette is read for every style, even though the spray, glob and viscous styles list
        // it as ignored.
        if (json.has("palette")) {
            final var colors = json.getAsJsonArray("palette");
            if (colors.size() != 4) throw new JsonParseException("\"palette\" needs exactly 4 colours, darkest to brightest");
            palette = new int[4];
            for (var i = 0; i < 4; i++) palette[i] = color(colors.get(i).getAsString(), "palette");
        } else {
            palette = null;
        }
        // anything but a boolean (such as "auto") leaves it to the fluid
        final var glows = value(json, defaults, "emissive");
        // Booleans are stored as given. The string "auto", or any other non-boolean, stores null
        // so that `emissive(FluidStack)` asks the fluid instead.
        emissive = glows.isJsonPrimitive() && glows.getAsJsonPrimitive().isBoolean() ? glows.getAsBoolean() : null;
        final var shineName = string(json, defaults, "shine_color", "#FFFFFF");
        // `GLOB` defaults to "auto", which keeps this null; `SPRAY` and `MOLTEN` have no default,
        // so they fall to "#FFFFFF".
        shineRgb = shineName.equals("auto") ? null : color(shineName, "shine_color");
        shine = number(json, defaults, "shine", 1f);
        // the shape
        size = number(json, defaults, "size", 0.2f);
        // Falls back to the `size` just read when neither the file nor the style sets it.
        hoseSize = number(json, defaults, "hose_size", size);
        flowGrowth = number(json, defaults, "flow_growth", 1f);
        hoseFlowGrowth = number(json, defaults, "hose_flow_growth", 1f);
        final var counts = range(json, defaults, "count");
        // Truncation and clamping mean [0, -1] gives 1 least and 0 extra, and 2.7 gives 2.
        minCount = Math.max(1, (int) counts[0]);
        extraCount = Math.max(0, (int) counts[1]);
        // spin is a number, or "rock" for the viscous style
        final var spin = value(json, defaults, "spin");
        rock = spin.isJsonPrimitive() && spin.getAsJsonPrimitive().isString() && spin.getAsString().equals("rock");
        if (rock && style != Style.VISCOUS) throw new JsonParseException("\"spin\": \"rock\" only works with the viscous style; use a number");
        // Any spin other than the "rock" string must be a JSON number; another string fails in
        // `asNumber`.
        this.spin = rock ? 0f : asNumber(spin, "spin");
        // Settings the style's defaults lack become 0, so a spray style without "stretch"
        // stretches nothing.
        stretch = number(json, defaults, "stretch", 0f);
        freshStretch = number(json, defaults, "fresh_stretch", 0f);
        shed = number(json, defaults, "shed_chance", 0f);
        smoke = number(json, defaults, "smoke_chance", 0f);
        mist = number(json, defaults, "mist", 0f);
        // the splash block, each key falling back to the style's default
        final var splash = json.has("splash") ? json.getAsJsonObject("splash") : new JsonObject();
        final var splashDefaults = defaults.getAsJsonObject("splash");
        for (final var key : splash.keySet())
            if (!SPLASH_FIELDS.contains(key))
                warn.accept("unknown splash setting \"" + key + "\", it does nothing (a typo?)");
        // Only the `SPRAY` defaults set a chance (0.6); the other styles get 1 unless the file
        // says otherwise.
        splashChance = number(splash, splashDefaults, "chance", 1f);
        final var splashCount = range(splash, splashDefaults, "count");
        // Unlike the main count, the splash count is not clamped, so a negative value in the file
        // stays negative.
        minSplash = (int) splashCount[0];
        extraSplash = (int) splashCount[1];
        final var speed = range(splash, splashDefaults, "speed");
        // `SPRAY`'s single default speed of 0.07 gives 0.07 here and 0 extra.
        splashSpeed = speed[0];
        extraSplashSpeed = speed[1];
        final var lift = range(splash, splashDefaults, "lift");
        splashLift = lift[0];
        extraSplashLift = lift[1];
        final var sizes = range(splash, splashDefaults, "size");
        minSplashSize = sizes[0];
        extraSplashSize = sizes[1];
        final var lifetime = range(splash, splashDefaults, "lifetime");
        // Clamped like the main count: at least 1 for the least lifetime, at least 0 extra.
        minSplashLifetime = Math.max(1, (int) lifetime[0]);
        extraSplashLifetime = Math.max(0, (int) lifetime[1]);
    }

    /** Parse a spray file, turning a setting of the wrong kind of value into a {@link JsonParseException}. {@code fallback} allows a file with no {@code fluids}. */
    static SprayEffect parse(final ResourceLocation id, final JsonObject json, final Set<ResourceLocation> textures,
                             final boolean fallback, final Consumer<String> warn) {
        // Gson getters throw these unchecked exceptions when a value has the wrong JSON type, for
        // example `getAsJsonObject` on a number. `JsonParseException`s thrown by the constructor's
        // own checks pass through unchanged.
        try {
            return new SprayEffect(id, json, textures, fallback, warn);
        } catch (IllegalStateException | UnsupportedOperationException | ClassCastException | NumberFormatException e) {
            throw new JsonParseException("a setting has the wrong kind of value (" + e.getMessage() + ")");
        }
    }

    /** 2 for a fluid named by id, 1 for a tag or the paint group, 0 for no match. */
    int match(final Fluid fluid) {
        final var key = BuiltInRegistries.FLUID.getKey(fluid);
        // For a flowing fluid, the still source is checked as well, so listing "minecraft:water"
        // also claims its flowing form with rank 2.
        final var source = fluid instanceof FlowingFluid flowing ? flowing.getSource() : fluid;
        // An explicit id ranks above a tag or the paint group, which both return only 1.
        if (fluidIds.contains(key) || fluidIds.contains(BuiltInRegistries.FLUID.getKey(source))) return 2;
        for (final var tag : fluidTags)
            if (fluid.is(tag)) return 1;
        // The paint group claims a fluid only when `PaintColors` finds a dye for it.
        return paintGroup && PaintColors.of(fluid) != null ? 1 : 0;
    }

    public int shapes() {
        // Always at least 1, since the constructor throws when no body texture is found.
        return bodies.length;
    }

    /**
     * `shape` must lie in 0 to `shapes()` - 1; the layer accessors below may return null where a
     * layer is missing.
     */
    TextureAtlasSprite body(final int shape) { return sprites()[0][shape]; }
    @Nullable
    TextureAtlasSprite gloss(final int shape) { return sprites()[1][shape]; }
    @Nullable
    TextureAtlasSprite glow(final int shape) { return sprites()[2][shape]; }
    @Nullable
    TextureAtlasSprite flow(final int shape) { return sprites()[3][shape]; }

    /**
     * On first call the particle atlas is fetched from the running client, so this must not run
     * before that atlas exists. Nothing here clears the cached arrays afterwards.
     */
    private TextureAtlasSprite[][] sprites() {
        if (sprites == null) {
            final var atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
            final var names = new ResourceLocation[][]{bodies, gloss, glow, flow};
            final var found = new TextureAtlasSprite[4][bodies.length];
            for (var layer = 0; layer < 4; layer++)
                for (var i = 0; i < bodies.length; i++)
                    found[layer][i] = names[layer][i] == null ? null : atlas.getSprite(names[layer][i]);
            sprites = found;
        }
        return sprites;
    }

    public int color(final FluidStack fluid) {
        return switch (tint) {
            case FLUID -> FluidSprayColors.of(fluid);
            // When `PaintColors` finds no dye for the stack, it falls back to the fluid's own
            // spray colour, just as `FLUID` does.
            case DYE -> {
                final DyeColor dye = PaintColors.of(fluid);
                yield dye != null ? dye.getTextureDiffuseColor() : FluidSprayColors.of(fluid);
            }
            case NONE -> 0xFFFFFF;
            case FIXED -> tintRgb;
        };
    }

    public int[] palette(final FluidStack fluid) {
        // Returns the stored array itself when the file gave a palette, otherwise the fluid's own
        // palette.
        return palette != null ? palette : FluidSprayColors.palette(fluid);
    }

    public boolean emissive(final FluidStack fluid) {
        // A boolean from the file wins; null, from "auto" or a missing value, defers to
        // `FluidSprayColors`.
        return emissive != null ? emissive : FluidSprayColors.glows(fluid);
    }

    // the shine colour: the file's fixed one, or one derived from the spray colour
    int shine(final int rgb) {
        // Null means "auto", so the shine is computed from the given spray colour on every call.
        return shineRgb != null ? shineRgb : DyeFluidsClient.gloss(rgb);
    }

    /** The most a drop stretches: its stretch plus its fresh stretch. */
    float maxStretch() {
        // With the viscous defaults this is 0.6 + 0.48 = 1.08.
        return stretch + freshStretch;
    }

    private static Style style(final JsonObject json) {
        if (!json.has("style")) throw new JsonParseException("no \"style\"; use \"spray\", \"glob\", \"molten\" or \"viscous\"");
        try {
            // The name is upper-cased first, so "Glob" and "glob" both select `GLOB`.
            return Style.valueOf(json.get("style").getAsString().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            throw new JsonParseException("unknown style \"" + json.get("style").getAsString() + "\"; use \"spray\", \"glob\", \"molten\" or \"viscous\"");
        }
    }

    private static ResourceLocation sprite(final ResourceLocation folder, final String path) {
        // For folder "mymod:drops" and path "drops/drop_1", this gives
        // mymod:hose_spray/drops/drop_1.
        return ResourceLocation.fromNamespaceAndPath(folder.getNamespace(), "hose_spray/" + path);
    }

    private static JsonElement value(final JsonObject json, final JsonObject defaults, final String key) {
        // The file's own value wins over the style default; null comes back only when neither has
        // the key.
        return json.has(key) ? json.get(key) : defaults.get(key);
    }

    private static float number(final JsonObject json, final JsonObject defaults, final String key, final float otherwise) {
        final var value = value(json, defaults, key);
        // `otherwise` applies only when both the file and the defaults lack the key.
        return value == null ? otherwise : asNumber(value, key);
    }

    // only a JSON number is accepted; booleans and strings are refused
    private static float asNumber(final JsonElement value, final String key) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new JsonParseException("\"" + key + "\" should be a number, not " + value);
        // A value such as true or "0.5" is refused before `getAsFloat` can convert it.
        return value.getAsFloat();
    }

    private static String string(final JsonObject json, final JsonObject defaults, final String key, final String otherwise) {
        final var value = value(json, defaults, key);
        // `getAsString` also turns a JSON number into text, so a numeric tint reaches the tint
        // switch and fails there instead.
        return value == null ? otherwise : value.getAsString();
    }

    /** {@code [least, extra]}: a single number means that least with no extra, a missing setting means zero. */
    private static float[] range(final JsonObject json, final JsonObject defaults, final String key) {
        // A single number acts as the least value with no extra: "lift": 0.06 gives [0.06, 0],
        // while [0.08, 0.1] gives least 0.08 and extra 0.1.
        final var value = value(json, defaults, key);
        if (value == null) return new float[]{0f, 0f};
        if (value.isJsonArray()) {
            final JsonArray array = value.getAsJsonArray();
            if (array.size() != 2) throw new JsonParseException("\"" + key + "\" needs one number or two, [least, extra]");
            return new float[]{asNumber(array.get(0), key), asNumber(array.get(1), key)};
        }
        return new float[]{asNumber(value, key), 0f};
    }

    private static int color(final String hex, final String key) {
        if (!hex.matches("#[0-9a-fA-F]{6}"))
            throw new JsonParseException("\"" + key + "\" colour \"" + hex + "\" must look like #RRGGBB");
        // The colour is taken without alpha: "#FF8000" gives 0xFF8000.
        return Integer.parseInt(hex.substring(1), 16);
    }

    /** Digit runs compared as numbers, so {@code _10} follows {@code _9}. */
    private static final Comparator<String> NATURAL = (a, b) -> {
        var i = 0;
        var j = 0;
        while (i < a.length() && j < b.length()) {
            final var ca = a.charAt(i);
            final var cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                var ei = i;
                var ej = j;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) ei++;
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) ej++;
                // Only the first 18 digits of a run are parsed, which always fits in a long.
                final var na = Long.parseLong(a.substring(i, Math.min(ei, i + 18))); // 18 digits never overflow
                final var nb = Long.parseLong(b.substring(j, Math.min(ej, j + 18)));
                // For "drop_9" and "drop_10", the runs 9 and 10 are compared, so "drop_9" sorts
                // first. Runs such as "01" and "1" count as equal and comparison moves past them.
                if (na != nb) return Long.compare(na, nb);
                i = ei;
                j = ej;
            } else {
                // Non-digit characters are compared by char code, so upper-case letters sort
                // before lower-case.
                if (ca != cb) return Character.compare(ca, cb);
                i++;
                j++;
            }
        }
        // When one string runs out, the one with less left sorts first, so "drop" comes before
        // "drop_1".
        return Integer.compare(a.length() - i, b.length() - j);
    };
}
