// Stand-in for Create's SoundScapes: ambient sound requests (no audio here, so nothing is kept).
package com.simibubi.create.foundation.sound;

import net.minecraft.core.BlockPos;

public class SoundScapes {

    public enum AmbienceGroup {
        KINETIC, COG, CRUSHING, MILLING
    }

    public static void play(AmbienceGroup group, BlockPos pos, float pitch) {
    }
}
