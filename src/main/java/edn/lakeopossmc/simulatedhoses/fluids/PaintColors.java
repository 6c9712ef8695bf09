package edn.lakeopossmc.simulatedhoses.fluids;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Which dye colour a fluid belongs to. Our paints carry their colour in
 * {@link DyeFluids}; other fluids join through the common tag
 * {@code c:dyes/<color>}. Resolved per fluid and cached; tag changes clear the
 * cache.
 */
public final class PaintColors {
    /**
     * Misses are cached as Optional.empty() so fluids without paint are not resolved again.
     * ConcurrentHashMap does not accept null values.
     */
    private static final Map<Fluid, Optional<DyeColor>> CACHE = new ConcurrentHashMap<>();

    private PaintColors() {}

    public static @Nullable DyeColor of(FluidStack fluid) {
        return fluid.isEmpty() ? null : of(fluid.getFluid());
    }

    public static @Nullable DyeColor of(Fluid fluid) {
        return CACHE.computeIfAbsent(fluid, PaintColors::find).orElse(null);
    }

    private static Optional<DyeColor> find(Fluid fluid) {
        DyeColor ours = DyeFluids.colorOf(fluid);
        if (ours != null) return Optional.of(ours);
        // A fluid tagged with several colours takes the first in DyeColor order.
        for (DyeColor color : DyeColor.values()) {
            if (fluid.is(tag(color))) return Optional.of(color);
        }
        return Optional.empty();
    }

    public static TagKey<Fluid> tag(DyeColor color) {
        return TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("c", "dyes/" + color.getName()));
    }

    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // A reload can change tag membership, so every cached result, hits and misses alike, is
        // dropped.
        CACHE.clear();
    }
}
