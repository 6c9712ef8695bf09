// Stand-in for Bits'n'Bobs' SimpleDyeablePartialHelper: recolours a buffer by shifting to the colour's sprite.
package com.kipti.bnb.content.decoration.dyeable.simple;

import java.util.Map;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

public final class SimpleDyeablePartialHelper {
    private SimpleDyeablePartialHelper() {
    }

    public static SuperByteBuffer apply(SuperByteBuffer buffer, @Nullable DyeColor color, Map<DyeColor, SpriteShiftEntry> shifts) {
        SpriteShiftEntry shift = color == null ? null : shifts.get(color);
        return shift == null ? buffer : buffer.shiftUV(shift);
    }
}
