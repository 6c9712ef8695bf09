// Stand-in for catnip's AnimationTickHolder: the client animation tick counter.
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public class AnimationTickHolder {

    private static int ticks;
    private static float partialTicks;

    public static void tick() {
        ticks = (ticks + 1) % 1_728_000;
    }

    public static int getTicks() {
        return ticks;
    }

    public static int getTicks(LevelAccessor level) {
        return getTicks();
    }

    /**
     * Never set here, so 0; catnip gives the client's partial tick.
     */
    public static float getPartialTicks() {
        return partialTicks;
    }

    public static float getRenderTime() {
        return getTicks() + getPartialTicks();
    }

    public static float getRenderTime(LevelAccessor level) {
        return getRenderTime();
    }
}
