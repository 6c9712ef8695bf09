// Stand-in for Simulated's InteractCallback: a client handler asked about attack clicks and scrolls.
package dev.simulated_team.simulated.util.click_interactions;

import net.minecraft.client.KeyMapping;

public interface InteractCallback {
    /** Whether the handler consumed the input. */
    record Result(boolean cancelled) {
        private static final Result EMPTY = new Result(false);

        public static Result empty() {
            return EMPTY;
        }
    }

    default Result onAttack(int button, int action, KeyMapping source) {
        return Result.empty();
    }

    default Result onScroll(double xDelta, double yDelta) {
        return Result.empty();
    }
}
