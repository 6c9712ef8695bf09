// Stand-in for Sable's SubLevelPhysicsSystem: the per-level pipeline, its free objects and the physics step hooks.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {
    private final ServerSubLevelContainer container;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();
    private final TicketManager ticketManager = new TicketManager();
    private final List<BoxPhysicsObject> objects = new ArrayList<>();
    private double partialPhysicsTick;

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
    }

    public ServerLevel getLevel() {
        return this.container.getLevel();
    }

    public PhysicsPipeline getPipeline() {
        return this.pipeline;
    }

    /** How far the current substep is through the game tick, in (0, 1]. */
    public double getPartialPhysicsTick() {
        return this.partialPhysicsTick;
    }

    public TicketManager getTicketManager() {
        return this.ticketManager;
    }

    public void addObject(BoxPhysicsObject object) {
        if (this.objects.contains(object)) return;
        object.setHandle(this.pipeline.addBox(object.getPose(), object.getHalfExtents(), object.getMass()));
        this.objects.add(object);
    }

    public void removeObject(BoxPhysicsObject object) {
        if (!this.objects.remove(object)) return;
        this.pipeline.removeBody(object);
        object.setHandle(null);
    }

    /**
     * One physics substep: sub-levels whose blocks are all gone are dropped, block-entity actors on the others run,
     * then the platform's physics-tick listeners.
     */
    public void tickPipelinePhysics(double timeStep, double partialTick) {
        this.partialPhysicsTick = partialTick;
        ServerLevel level = this.getLevel();
        for (SubLevel subLevel : this.container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel server) || server.isRemoved()) continue;
            server.getBlocks().removeIf(pos -> level.getBlockState(pos).isAir());
            if (server.getBlocks().isEmpty()) {
                this.container.removeSubLevel(server);
                continue;
            }
            for (BlockPos pos : List.copyOf(server.getBlocks())) {
                if (level.getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor) {
                    actor.sable$physicsTick(server, server.getHandle(), timeStep);
                }
            }
        }
        SableEventPlatform.INSTANCE.postPhysicsTick(this, timeStep);
    }

    /** Which bodies sit in loaded regions. */
    public class TicketManager {
        public boolean wouldBeLoaded(ServerLevel level, BoxPhysicsObject object) {
            Pose3dc pose = object.getPose();
            return level.isLoaded(BlockPos.containing(pose.position().x(), pose.position().y(), pose.position().z()));
        }
    }
}
