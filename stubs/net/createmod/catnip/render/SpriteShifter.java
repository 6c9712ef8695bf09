// Stand-in for catnip's SpriteShifter: makes (and keeps) sprite shift entries by original and target.
package net.createmod.catnip.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class SpriteShifter {

    private static final Map<String, SpriteShiftEntry> ENTRY_CACHE = new HashMap<>();

    public static SpriteShiftEntry get(ResourceLocation originalLocation, ResourceLocation targetLocation) {
        return ENTRY_CACHE.computeIfAbsent(originalLocation + "->" + targetLocation,
                key -> new SpriteShiftEntry(originalLocation, targetLocation));
    }
}
