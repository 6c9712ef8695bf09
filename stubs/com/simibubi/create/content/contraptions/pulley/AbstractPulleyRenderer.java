// Stand-in for Create's AbstractPulleyRenderer: scrolls a coil texture with the pulley's angle.
package com.simibubi.create.content.contraptions.pulley;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;

public abstract class AbstractPulleyRenderer {

    public static void scrollCoil(SuperByteBuffer coil, SpriteShiftEntry spriteShift, float offset, float speedModifier) {
        float coilScroll = offset * speedModifier / 16f;
        coil.shiftUVScrolling(spriteShift, coilScroll - (float) Math.floor(coilScroll));
    }
}
