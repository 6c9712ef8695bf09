// Stand-in for Bits'n'Bobs' SimpleDyeableModelHelper: no atlas is loaded here, so quads keep their sprites.
package com.kipti.bnb.content.decoration.dyeable.simple;

import java.util.List;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.world.item.DyeColor;

public final class SimpleDyeableModelHelper {
    private SimpleDyeableModelHelper() {
    }

    public static List<BakedQuad> shiftSprites(List<BakedQuad> quads, DyeColor color, SpriteShiftEntry... shifts) {
        return List.copyOf(quads);
    }
}
