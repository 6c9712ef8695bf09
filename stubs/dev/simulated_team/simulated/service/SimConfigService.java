// Stand-in for Simulated's config service: the server and client config values the mod reads.
package dev.simulated_team.simulated.service;

import dev.simulated_team.simulated.config.SimConfigValue;
import dev.simulated_team.simulated.config.server.physics.SimPhysics;

public final class SimConfigService {
    public static final SimConfigService INSTANCE = new SimConfigService();

    public static final class Server {
        public final Blocks blocks = new Blocks();
        public final SimPhysics physics = new SimPhysics();
    }

    public static final class Blocks {
        public final SimConfigValue maxRopeRange = new SimConfigValue(40.0);
        public final SimConfigValue maxRopeStretchAllowed = new SimConfigValue(25.0);
    }

    public static final class Client {
        public final ItemConfig itemConfig = new ItemConfig();
    }

    public static final class ItemConfig {
        public final SimConfigValue physicsStaffRotateSensitivity = new SimConfigValue(1.0);
    }

    private final Server server = new Server();
    private final Client client = new Client();

    private SimConfigService() {
    }

    public Server server() {
        return this.server;
    }

    public Client client() {
        return this.client;
    }
}
