// Stand-in for catnip's SpriteShiftEntry: a texture swap from an original sprite to a target sprite (nothing is drawn here, so nothing is kept).
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public class SpriteShiftEntry {
    public SpriteShiftEntry(ResourceLocation original, ResourceLocation target) {
    }
}
