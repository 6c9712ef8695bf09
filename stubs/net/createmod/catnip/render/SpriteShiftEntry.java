// Stand-in for catnip's SpriteShiftEntry: a texture swap from an original sprite to a target sprite (by location).
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public class SpriteShiftEntry {

    private final ResourceLocation originalTextureLocation;
    private final ResourceLocation targetTextureLocation;

    public SpriteShiftEntry(ResourceLocation original, ResourceLocation target) {
        this.originalTextureLocation = original;
        this.targetTextureLocation = target;
    }

    public ResourceLocation getOriginalResourceLocation() {
        return originalTextureLocation;
    }

    public ResourceLocation getTargetResourceLocation() {
        return targetTextureLocation;
    }
}
