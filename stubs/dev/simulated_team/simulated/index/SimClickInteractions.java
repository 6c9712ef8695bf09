// Stand-in for Simulated's click-interaction registry: the registered click/hold handlers, asked in order.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimClickInteractions {
    private static final List<InteractCallback> INTERACTIONS = new CopyOnWriteArrayList<>();

    private SimClickInteractions() {
    }

    public static <T extends InteractCallback> T register(T interaction) {
        INTERACTIONS.add(interaction);
        return interaction;
    }

    public static List<InteractCallback> all() {
        return List.copyOf(INTERACTIONS);
    }
}
