// Stand-in for Create's SoundScapes: ambient sound requests per group, kept as counts (no audio).
package com.simibubi.create.foundation.sound;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class SoundScapes {

    private static final Map<AmbienceGroup, Integer> REQUESTS = new EnumMap<>(AmbienceGroup.class);
    private static BlockPos lastPos;
    private static float lastPitch;

    public enum AmbienceGroup {
        KINETIC, COG, CRUSHING, MILLING
    }

    public static void play(AmbienceGroup group, BlockPos pos, float pitch) {
        REQUESTS.merge(group, 1, Integer::sum);
        lastPos = pos;
        lastPitch = pitch;
    }

    public static int requests(AmbienceGroup group) {
        return REQUESTS.getOrDefault(group, 0);
    }

    public static BlockPos lastPos() {
        return lastPos;
    }

    public static float lastPitch() {
        return lastPitch;
    }
}
