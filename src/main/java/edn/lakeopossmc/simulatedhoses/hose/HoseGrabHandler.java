package edn.lakeopossmc.simulatedhoses.hose;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.config.server.physics.SimPhysics;
import dev.simulated_team.simulated.service.SimConfigService;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.blocks.ConnectorDock;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlockEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/** The server half of a player dragging a hose. */
public final class HoseGrabHandler {

    /**
     * The client's requested hold distance is clamped into this range.
     */
    public static final float MIN_DISTANCE = 1.5F;
    public static final float MAX_DISTANCE = 4.0F;

    private static final double STIFFNESS = 240.0;
    private static final double DAMPING = 30.0;
    private static final double ANGULAR_DAMPING = 4.5;
    /* How many ticks a grab survives without the packet that renews it, about a second. */
    private static final int TIMEOUT_TICKS = 20;
    /**
     * Added to the block interaction range for the reach checks. It is also the distance inside
     * which crosshair hits are ignored.
     */
    private static final double REACH_BUFFER = 3.0;

    /** Carrying a pressure nozzle slows the player and holds it off to the side of the main hand. */
    private static final ResourceLocation NOZZLE_SLOWNESS_ID =
            SimulatedHosesMod.asResource("pressure_nozzle_carry");
    /**
     * Applied as ADD_MULTIPLIED_TOTAL, so movement speed is multiplied by 0.75.
     */
    private static final double NOZZLE_SLOWNESS = -0.25;
    /**
     * Side and drop are fractions of NOZZLE_DISTANCE: 2.0 ahead, 0.6 toward the main hand and 0.44
     * down.
     */
    private static final double NOZZLE_SIDE = 0.3;
    private static final double NOZZLE_DROP = 0.22;
    private static final double NOZZLE_DISTANCE = 2.0;
    private static final double NOZZLE_AIM_RANGE = 24.0;
    /**
     * How far the carry goal may sit from the docked flange before pull-off strain builds.
     */
    public static final double PULL_OFF_DISTANCE = 1.0;
    public static final int PULL_OFF_TICKS = 6;

    /** A sliding quick connect takes noticeably more sustained tug than a rigid one. */
    public static final int QUICK_CONNECT_PULL_OFF_TICKS = 14;

    /**
     * Keyed by player, so each player holds at most one grab. Several players may still grab the
     * same block.
     */
    private static final Map<UUID, Grab> GRABS = new HashMap<>();

    private static final class Grab {
        private final ServerLevel level;
        private final BlockPos pos;
        private float distance;
        /** The block's orientation as the client saw it. Null means "don't fight them for it". */
        @Nullable
        private Quaterniond orientation;
        /**
         * Reset by every hold and counted down by serverTick.
         */
        private int timeout = TIMEOUT_TICKS;
        /**
         * Ticks of sustained tug, compared against the required pull-off ticks.
         */
        private int strain;
        private boolean trigger;
        /** Set while a pressure nozzle is carried: where it points, and where the player is
            aiming, re-checked every server tick. */
        @Nullable
        private Direction nozzleFacing;

        @Nullable
        private Vec3 nozzleAim;

        /* Non-null while the joint is pulling; removed and rebuilt every physics tick. */
        @Nullable
        private PhysicsConstraintHandle constraint;

        private Grab(ServerLevel level, BlockPos pos, float distance) {
            this.level = level;
            this.pos = pos;
            this.distance = distance;
        }

        private void removeJoint() {
            if (constraint != null) {
                constraint.remove();
                constraint = null;
            }
        }
    }

    /** Start or refresh a grab, as long as the block is loaded, on a sub-level, and carryable. */
    public static void hold(ServerPlayer player, BlockPos pos, float clientDistance, @Nullable Quaternionf clientRotation,
            boolean trigger) {
        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
        // An unloaded, uncarryable or off-sub-level block ends any existing grab instead of
        // starting one.
        if (!isGrabbable(blockEntity) || containing(level, pos) == null) {
            release(player);
            return;
        }
        float distance = Mth.clamp(clientDistance, MIN_DISTANCE, MAX_DISTANCE);

        Grab existing = GRABS.get(player.getUUID());
        // Same block: only refresh. Reach is not rechecked here, so an ongoing grab outlives
        // drifting; physicsTick just stops pulling.
        if (existing != null && existing.level == level && existing.pos.equals(pos)) {
            existing.distance = distance;
            existing.timeout = TIMEOUT_TICKS;
            // Null when the client sent an invalid rotation, which leaves orientation to the
            // fallback rules.
            existing.orientation = toDouble(clientRotation);
            existing.trigger = trigger;
            return;
        }

        // Reach is checked only when a new grab starts.
        if (!withinReach(player, level, pos)) {
            release(player);
            return;
        }

        // Clears the old grab's joint and slowness before replacing it.
        release(player);
        // Stored immutable because the pos is compared on every later lookup.
        Grab created = new Grab(level, pos.immutable(), distance);
        created.orientation = toDouble(clientRotation);
        created.trigger = trigger;
        GRABS.put(player.getUUID(), created);
    }

    /** Whether the block, projected out of its sub-level, is within the player's reach. */
    private static boolean withinReach(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Vec3 eye = player.getEyePosition();
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + REACH_BUFFER;
        Vector3d anchor = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Vector3d world = Sable.HELPER.projectOutOfSubLevel(level, anchor, new Vector3d());
        // Squared comparison. For example, range 4.5 plus 3 gives 7.5, so the limit is 56.25.
        return world.distanceSquared(eye.x, eye.y, eye.z) <= reach * reach;
    }

    /** Drops the player's grab and its joint, and lifts the nozzle slowness. */
    public static void release(ServerPlayer player) {
        Grab grab = GRABS.remove(player.getUUID());
        if (grab != null) grab.removeJoint();
        // Runs even when there was no grab, so the modifier can't outlive one.
        setNozzleSlowness(player, false);
    }

    /** Once a game tick: times grabs out and updates nozzle carrying and pull-off. */
    public static void serverTick() {
        Iterator<Map.Entry<UUID, Grab>> it = GRABS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Grab> entry = it.next();
            Grab grab = entry.getValue();
            // Looked up through the server player list, so a player who changed level is still
            // found and then rejected by the level check.
            ServerPlayer player = grab.level.getServer().getPlayerList().getPlayer(entry.getKey());

            // Pre-decrement: after a hold sets 20, the twentieth tick without renewal ends the
            // grab. Death, spectator mode or a level change also end it.
            if (--grab.timeout > 0 && player != null && !player.isDeadOrDying() && !player.isSpectator() && player.level() == grab.level) {
                PressureNozzleBlockEntity nozzle = PressureNozzleBlockEntity.forCarried(grab.level, grab.pos);
                setNozzleSlowness(player, nozzle != null);
                grab.nozzleFacing = nozzle != null ? nozzle.getFacing() : null;
                // Aim is only computed while a nozzle is carried; otherwise it stays null.
                grab.nozzleAim = nozzle != null ? crosshairPoint(player, grab) : null;
                tickPullOff(player, grab);
                continue;
            }

            grab.removeJoint();
            // Removed through the iterator so the map can change mid-iteration.
            it.remove();
            if (player != null) setNozzleSlowness(player, false);
        }

        /* The pose-sync re-broadcasts on change only, so listing every carrier each tick is cheap. */
        Map<UUID, Boolean> carrying = new HashMap<>();
        // True means the carried block is a nozzle.
        GRABS.forEach((uuid, grab) -> carrying.put(uuid, grab.nozzleFacing != null));
        HoseCarryPose.update(carrying);
    }

    /** Whether a player carrying the nozzle or its connector holds the trigger. */
    public static boolean isTriggerHeld(Level level, BlockPos nozzlePos, @Nullable BlockPos connectorPos) {
        // A null connectorPos never equals a grab position, so only the nozzle position matches
        // then.
        for (Grab grab : GRABS.values())
            if (grab.trigger && grab.level == level
                    && (grab.pos.equals(nozzlePos) || grab.pos.equals(connectorPos)))
                return true;
        return false;
    }

    private static void setNozzleSlowness(ServerPlayer player, boolean on) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Adds only when absent and removes only when present, so calling this every tick is
        // idempotent.
        boolean has = speed.hasModifier(NOZZLE_SLOWNESS_ID);
        if (on && !has)
            speed.addTransientModifier(new AttributeModifier(NOZZLE_SLOWNESS_ID, NOZZLE_SLOWNESS,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        else if (!on && has)
            speed.removeModifier(NOZZLE_SLOWNESS_ID);
    }

    /** The carrying player, if someone is dragging this block. */
    @Nullable
    public static Player getCarrier(Level level, BlockPos pos) {
        // Returns the first match in map order. Null if that player isn't in this level.
        for (Map.Entry<UUID, Grab> entry : GRABS.entrySet()) {
            Grab grab = entry.getValue();
            if (grab.level == level && grab.pos.equals(pos))
                return level.getPlayerByUUID(entry.getKey());
        }
        return null;
    }

    /** Where a carried block is being dragged to, same formula as the joint. */
    @Nullable
    public static Vec3 getCarryTarget(Level level, BlockPos pos) {
        for (Map.Entry<UUID, Grab> entry : GRABS.entrySet()) {
            Grab grab = entry.getValue();
            if (grab.level == level && grab.pos.equals(pos)) {
                Player carrier = level.getPlayerByUUID(entry.getKey());
                return carrier == null ? null : carryGoal(carrier, grab);
            }
        }
        return null;
    }

    /** Block entities a player can pick up and carry. */
    public static boolean isGrabbable(@Nullable BlockEntity be) {
        return be instanceof HoseConnectorBlockEntity
                || be instanceof FlexibleAugerConnectorBlockEntity
                || be instanceof PressureNozzleBlockEntity
                || be instanceof FunnelAttachmentBlockEntity;
    }

    @Nullable
    private static Direction flangeDirection(@Nullable BlockEntity be) {
        // A pressure nozzle gives null here; its turning comes from nozzleFacing instead.
        if (be instanceof HoseConnectorBlockEntity c) return c.getFlangeDirection();
        if (be instanceof FlexibleAugerConnectorBlockEntity a) return a.getFlangeDirection();
        if (be instanceof FunnelAttachmentBlockEntity f) return f.getFacing();
        return null;
    }

    /** Unplug the docked end if the player keeps dragging it away. */
    private static void tickPullOff(ServerPlayer player, Grab grab) {
        BlockEntity be = grab.level.getBlockEntity(grab.pos);
        double threshold = PULL_OFF_DISTANCE;
        // Every dock here uses the quick-connect tick count.
        int required = QUICK_CONNECT_PULL_OFF_TICKS;
        ConnectorDock dock;
        Vector3d flange;
        if (be instanceof HoseConnectorBlockEntity connector) {
            dock = connector.getDock();
            flange = connector.worldFlangePosition();
        } else if (be instanceof FlexibleAugerConnectorBlockEntity auger) {
            dock = auger.getDock();
            flange = auger.worldFlangePosition();
        } else {
            return;
        }
        // Nothing docked, so no strain accumulates.
        if (dock == null) {
            grab.strain = 0;
            return;
        }
        Vec3 target = carryGoal(player, grab);
        double distance = flange.distance(target.x, target.y, target.z);
        // Strain rises one per tick beyond the threshold and decays one per tick within it.
        // Fourteen net ticks out pops the dock.
        if (distance > threshold) {
            grab.strain++;
            if (grab.strain >= required) {
                // Reset before popping so the next dock starts from zero.
                grab.strain = 0;
                dock.pop(true);
                return;
            }
        } else {
            grab.strain = Math.max(0, grab.strain - 1);
        }
        // Passes the current strain and the required ticks to the dock every tick it remains
        // docked.
        dock.setPullStrain(grab.strain, required);
    }

    public static void physicsTick(SubLevelPhysicsSystem physicsSystem) {
        if (GRABS.isEmpty()) return;
        Level physicsLevel = physicsSystem.getLevel();

        for (Map.Entry<UUID, Grab> entry : GRABS.entrySet()) {
            Grab grab = entry.getValue();
            if (grab.level != physicsLevel) continue;

            /* Last tick's joint is about to be replaced, and leaving it in place stacks
               another motor set on the same axes on top of it. */
            grab.removeJoint();

            // Players in other levels give null here and get no joint this tick.
            ServerPlayer player = (ServerPlayer) grab.level.getPlayerByUUID(entry.getKey());
            if (player == null) continue;

            ServerSubLevel subLevel = containing(grab.level, grab.pos);
            if (subLevel == null) continue;

            if (!isGrabbable(grab.level.getBlockEntity(grab.pos))) continue;

            // No joint while the carrier is tracked by the same sub-level, since the goal would
            // move with the body being pulled.
            if (Sable.HELPER.getTrackingSubLevel(player) == subLevel) continue;

            Vec3 eye = player.getEyePosition();
            Vec3 target = carryGoal(player, grab);

            Vector3d goal = new Vector3d(target.x, target.y, target.z);
            // Block centre in sub-level coordinates, which is where the joint attaches.
            Vector3d anchor = new Vector3d(grab.pos.getX() + 0.5, grab.pos.getY() + 0.5, grab.pos.getZ() + 0.5);

            /* Skip when the grabbed block has drifted out of the player's reach. */
            double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + REACH_BUFFER;
            Vector3d worldAnchor = Sable.HELPER.projectOutOfSubLevel(grab.level, anchor, new Vector3d());
            if (worldAnchor.distanceSquared(eye.x, eye.y, eye.z) > reach * reach) {
                continue;
            }

            // Caps every motor so a far goal can't apply unbounded force.
            double maxForce = SimConfigService.INSTANCE.server().physics.handleMaxForce.getF();

            /* A carried nozzle turns toward the crosshair; otherwise a flanged block without
               a client orientation turns along the look direction. */
            Quaterniond rotation = grab.orientation;
            if (grab.nozzleFacing != null && grab.nozzleAim != null)
                rotation = aimAlong(subLevel, grab.nozzleFacing, grab.nozzleAim.subtract(target));
            else if (rotation == null && flangeDirection(grab.level.getBlockEntity(grab.pos)) != null)
                rotation = aimAlong(subLevel, flangeDirection(grab.level.getBlockEntity(grab.pos)), player.getLookAngle());

            /* Angular motors hold an orientation only when there is one; otherwise they just damp the spin. */
            boolean aim = rotation != null;

            // A fresh constraint every physics tick. When not aiming, the identity rotation is
            // irrelevant because the angular motors have zero stiffness.
            grab.constraint = physicsSystem.getPipeline().addConstraint(null, subLevel,
                    new FreeConstraintConfiguration(goal, anchor, aim ? rotation : new Quaterniond()));

            // Linear motors pull the anchor toward the goal with fixed stiffness and damping.
            for (ConstraintJointAxis axis : ConstraintJointAxis.LINEAR)
                grab.constraint.setMotor(axis, 0, STIFFNESS, DAMPING, true, maxForce);
            if (aim) {
                SimPhysics phys = SimConfigService.INSTANCE.server().physics;
                double angStiff = phys.physicsStaffAngularStiffness.getF();
                double angDamp = phys.physicsStaffAngularDamping.getF();
                for (ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR)
                    grab.constraint.setMotor(axis, 0, angStiff, angDamp, true, maxForce);
            } else {
                // Zero stiffness: spin is only damped, never steered.
                for (ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR)
                    grab.constraint.setMotor(axis, 0, 0, ANGULAR_DAMPING, true, maxForce);
            }
        }
    }

    private static Vec3 carryGoal(Player player, Grab grab) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        /* Not a nozzle: straight ahead at the held distance. */
        if (grab.nozzleFacing == null)
            return eye.add(look.scale(grab.distance));

        double distance = NOZZLE_DISTANCE;
        // A left main arm puts the nozzle on the left.
        double side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        // Built from yaw alone, so it stays horizontal whatever the pitch. That keeps the cross
        // product below from ever being zero.
        Vec3 right = Vec3.directionFromRotation(0, player.getYRot() + 90);
        // Perpendicular to both right and look, and pointing up when looking level, so subtracting
        // it lowers the nozzle.
        Vec3 up = right.cross(look).normalize();
        return eye.add(look.scale(distance))
                .add(right.scale(side * distance * NOZZLE_SIDE))
                .subtract(up.scale(distance * NOZZLE_DROP));
    }

    /** Where the player is pointing the nozzle: the thing under the crosshair, or a
        far point if there's nothing to actually aim at. */
    private static Vec3 crosshairPoint(Player player, Grab grab) {
        Vec3 eye = player.getEyePosition();
        Vec3 far = eye.add(player.getLookAngle().scale(NOZZLE_AIM_RANGE));
        // Picks blocks only, not fluids, at partial tick 1.
        HitResult hit = player.pick(NOZZLE_AIM_RANGE, 1, false);
        // Hits nearer than REACH_BUFFER count as a miss, so the nozzle aims at the far point
        // instead.
        if (hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceTo(eye) < REACH_BUFFER)
            return far;
        return hit.getLocation();
    }

    /** The sub-level orientation that turns its facing direction onto the look direction
        by the shortest rotation. */
    private static Quaterniond aimAlong(ServerSubLevel subLevel, Direction facing, Vec3 look) {
        Quaterniond current = new Quaterniond(subLevel.logicalPose().orientation());
        Vector3d nozzleWorld = current.transform(
                new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        Vector3d wanted = new Vector3d(look.x, look.y, look.z).normalize();
        // The shortest-arc delta is applied after the current orientation, so it turns the nozzle
        // in world space.
        return new Quaterniond().rotationTo(nozzleWorld, wanted).mul(current).normalize();
    }

    /** From the client: any of it may be garbage, and a zero quaternion would steer the
        joint with NaN. */
    @Nullable
    private static Quaterniond toDouble(@Nullable Quaternionf q) {
        // Rejects non-finite or near-zero quaternions, falling back to null.
        if (q == null || !Float.isFinite(q.x) || !Float.isFinite(q.y)
                || !Float.isFinite(q.z) || !Float.isFinite(q.w)
                || q.lengthSquared() < 1e-6F)
            return null;
        // Normalised so the joint always gets a unit rotation.
        return new Quaterniond(q.x, q.y, q.z, q.w).normalize();
    }

    @Nullable
    private static ServerSubLevel containing(Level level, BlockPos pos) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, new ChunkPos(pos));
        // Only server sub-levels count; anything else is treated as not on a sub-level.
        return subLevel instanceof ServerSubLevel server ? server : null;
    }

    private HoseGrabHandler() {}
}
