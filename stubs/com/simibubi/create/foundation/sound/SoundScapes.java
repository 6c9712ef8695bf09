// Stand-in for Create's SoundScapes: ambient sound requests (no audio here, so each request is only kept).
package com.simibubi.create.foundation.sound;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class SoundScapes {
    public static final List<Request> REQUESTS = new ArrayList<>();

    public enum AmbienceGroup {
        KINETIC, COG, CRUSHING, MILLING
    }

    public record Request(AmbienceGroup group, BlockPos pos, float pitch) {
    }

    public static void play(AmbienceGroup group, BlockPos pos, float pitch) {
        // Only records the request; Create's SoundScapes plays ambient sound.
        REQUESTS.add(new Request(group, pos, pitch));
    }
}
