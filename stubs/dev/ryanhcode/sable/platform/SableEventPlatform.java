// Stand-in for Sable's event platform: keeps physics-tick listeners; the host fires them via firePhysicsTick(level).
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

public final class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();
    /** One game tick of physics, done as a single substep. */
    public static final double TIME_STEP = 1.0 / 20.0;

    @FunctionalInterface
    public interface PhysicsTickListener {
        void onPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep);
    }

    private final List<PhysicsTickListener> physicsTickListeners = new CopyOnWriteArrayList<>();

    private SableEventPlatform() {
    }

    public void onPhysicsTick(PhysicsTickListener listener) {
        this.physicsTickListeners.add(listener);
    }

    /** Calls every physics-tick listener for this system's step. */
    public void postPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        for (PhysicsTickListener listener : this.physicsTickListeners) {
            listener.onPhysicsTick(physicsSystem, timeStep);
        }
    }

    /** Runs one physics step of the level: called by the host once per game tick. */
    public static void firePhysicsTick(ServerLevel level) {
        SubLevelContainer.getContainer(level).physicsSystem().tickPipelinePhysics(TIME_STEP, 1.0);
    }
}
