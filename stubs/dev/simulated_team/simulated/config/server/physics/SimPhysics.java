// Stand-in for Simulated's server physics config: the physics staff and handle tuning.
package dev.simulated_team.simulated.config.server.physics;

import dev.simulated_team.simulated.config.SimConfigValue;

public class SimPhysics {
    public final SimConfigValue handleMaxForce = new SimConfigValue(1000.0);
    public final SimConfigValue physicsStaffAngularStiffness = new SimConfigValue(50.0);
    public final SimConfigValue physicsStaffAngularDamping = new SimConfigValue(10.0);
}
