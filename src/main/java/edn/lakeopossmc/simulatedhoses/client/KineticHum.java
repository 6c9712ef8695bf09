package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.foundation.sound.SoundScapes;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Positional kinetic ambience, played through Create's sound scapes. */
public final class KineticHum {
    private KineticHum() {
    }

    /** Hum for a running block, positioned out of its sub-level into the world. */
    public static void block(Level level, BlockPos pos, float speed) {
        // Projected out of the sub-level, so the sound plays at the block's world position.
        at(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos)), speed);
    }

    /** Hum at an arbitrary world-space point. */
    public static void at(Vec3 position, float speed) {
        // The sign of the speed is ignored, and zero plays nothing.
        float abs = Math.abs(speed);
        if (abs == 0)
            return;
        // Pitch rises with speed, clamped to a narrow range.
        float pitch = Mth.clamp((abs / 256) + .45f, .85f, 1f);
        // Speed 16 gives 0.51, clamped to 0.85; speed 128 gives 0.95; from about 141 on the pitch
        // stays at 1.
        SoundScapes.play(SoundScapes.AmbienceGroup.KINETIC, BlockPos.containing(position), pitch);
    }
}
