// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    final class Timer implements DeltaTracker {
        /**
         * Nothing sets these in this stub, so the partial tick is always 0.
         */
        private float partialTick;
        private boolean paused;
        private float pausedPartialTick;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return runsNormally || !paused ? partialTick : pausedPartialTick;
        }
    }
}
