package edn.lakeopossmc.simulatedhoses.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Loads the spray effect JSONs from {@code assets/<namespace>/hose_sprays/}
 * and finds the effect for each fluid.
 */
public final class SprayEffects extends SimplePreparableReloadListener<SprayEffects.Found> {

    public static final SprayEffects INSTANCE = new SprayEffects();

    public static final String DIRECTORY = "hose_sprays";

    /** The texture files, to know which textures exist. */
    private static final FileToIdConverter TEXTURES =
        new FileToIdConverter("textures/hose_spray", ".png");

    private static final ResourceLocation FALLBACK = ResourceLocation.fromNamespaceAndPath("simulatedhoses", "default");

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Gson GSON = new Gson();

    /**
     * Highest priority first, by negating it; equal priorities fall back to the id string, so the
     * order never depends on map iteration. Priorities 5, 0, 0 with ids a:y and a:x sort as 5,
     * then a:x, then a:y.
     */
    private static final Comparator<SprayEffect> ORDER = Comparator
        .<SprayEffect>comparingInt(effect -> -effect.priority)
        .thenComparing(effect -> effect.id.toString());

    /** What prepare hands to apply: the raw files and the existing textures. */
    record Found(Map<ResourceLocation, JsonElement> files, Set<ResourceLocation> textures) {}

    /** Sorted by priority, highest first; replaced whole on reload. */
    private static volatile List<SprayEffect> effects = List.of();

    /** Every loaded effect by id, for the builtins. */
    private static volatile Map<ResourceLocation, SprayEffect> byId = Map.of();

    /**
     * What to draw for a fluid with no spray of its own, or null if the default didn't load.
     */
    private static volatile @Nullable SprayEffect fallback;

    /**
     * The finds, kept per fluid. A miss caches too.
     */
    private static final Map<Fluid, Optional<SprayEffect>> CACHE = new ConcurrentHashMap<>();

    private SprayEffects() {
    }

    /**
     * Finds the spray for a fluid, falling back to the default; null for an empty stack.
     */
    public static @Nullable SprayEffect of(FluidStack fluid) {
        // An empty stack returns before the lookup, so empty stacks never reach the cache.
        if (fluid.isEmpty())
            return null;
        // The map stores an Optional because ConcurrentHashMap cannot hold null values. The
        // fallback is applied after the lookup and is never cached, so a miss picks up whatever
        // fallback is current.
        return CACHE.computeIfAbsent(fluid.getFluid(), SprayEffects::find)
            .orElse(fallback);
    }

    /**
     * A loaded effect of this mod, by name.
     */
    public static @Nullable SprayEffect builtin(String name) {
        return byId.get(ResourceLocation.fromNamespaceAndPath("simulatedhoses", name));
    }

    /**
     * The best match among the highest-priority effects that match at all.
     * The list is sorted by priority, so the search stops once the priority drops below the best's.
     */
    private static Optional<SprayEffect> find(Fluid fluid) {
        // A match must be above zero to count, so an effect whose match is 0 never wins. With
        // equal scores, the earlier effect in sort order keeps the spot.
        SprayEffect best = null;
        int bestMatch = 0;
        for (SprayEffect effect : effects) {
            // Stops only once something matched. A lower-priority effect never beats a matching
            // higher-priority one, even with a higher score.
            if (best != null && effect.priority < best.priority)
                break;
            int match = effect.match(fluid);
            if (match > bestMatch) {
                bestMatch = match;
                best = effect;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Forgets the per-fluid lookups.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /** Reads the files and lists the textures; nothing else happens here. */
    @Override
    protected Found prepare(ResourceManager resources, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(resources, DIRECTORY, GSON, files);
        Set<ResourceLocation> textures = new HashSet<>();
        for (ResourceLocation file : TEXTURES.listMatchingResources(resources).keySet())
            textures.add(TEXTURES.fileToId(file));
        return new Found(files, textures);
    }

    /** Parses the files and publishes the results. */
    @Override
    protected void apply(Found found, ResourceManager resources, ProfilerFiller profiler) {
        List<SprayEffect> loaded = new ArrayList<>();
        Map<ResourceLocation, SprayEffect> named = new HashMap<>();
        SprayEffect loadedFallback = null;

        for (Map.Entry<ResourceLocation, JsonElement> file : found.files().entrySet()) {
            ResourceLocation id = file.getKey();
            String where = "assets/" + id.getNamespace() + "/" + DIRECTORY + "/" + id.getPath() + ".json";
            // The default goes only into byId and the fallback, never into the sorted list, so
            // find never returns it directly.
            boolean isFallback = id.equals(FALLBACK);
            try {
                if (!file.getValue().isJsonObject())
                    throw new JsonParseException("it should be a { } object");

                SprayEffect effect = SprayEffect.parse(
                    id,
                    file.getValue().getAsJsonObject(),
                    found.textures(),
                    isFallback,
                    problem -> LOGGER.warn("[Simulated Hoses] Spray effect {}: {}", where, problem));
                named.put(id, effect);
                if (isFallback)
                    loadedFallback = effect;
                else
                    loaded.add(effect);

            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException exception) {
                // One bad file stays local to that file.
                LOGGER.error("[Simulated Hoses] Spray effect {} wasn't loaded: {}. Its fluids use the default spray instead.",
                    where, exception.getMessage());
            }
        }

        // Everything is built locally first, then published as immutable copies, so readers never
        // see a half-built list.
        loaded.sort(ORDER);
        effects = List.copyOf(loaded);
        byId = Map.copyOf(named);
        fallback = loadedFallback;
        // Cleared after the new values are published, so lookups cached from the old list are
        // dropped.
        clearCache();

        if (loadedFallback == null)
            LOGGER.error(
                "[Simulated Hoses] The default spray ({}) didn't load, so fluids without their own spray use plain fluid particles.",
                "assets/" + FALLBACK.getNamespace() + "/" + DIRECTORY + "/" + FALLBACK.getPath() + ".json");

        // The count includes the default.
        LOGGER.info("[Simulated Hoses] Loaded {} spray effects", named.size());
    }
}
