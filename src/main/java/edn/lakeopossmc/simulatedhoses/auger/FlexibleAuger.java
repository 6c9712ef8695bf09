package edn.lakeopossmc.simulatedhoses.auger;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticAugerConnectorBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A flexible auger: a multi-segment line strung between two connector
 * blocks, carrying items from one end to the other in per-segment slots.
 *
 * <p>{@link #build} realises the line as physics boxes joined by
 * {@code GenericConstraint}s; {@link #readBack} copies the solved shape
 * back into the stored poses; {@link #damp} blends each segment's
 * velocity toward its neighbours' and applies drag.
 */
public final class FlexibleAuger {

    private static final double SEGMENT_MASS = 0.4;
    private static final double KNOT_MAX_BEND = FlexibleAugerShape.FLAT_TOUCH_BEND;
    private static final double KNOT_MAX_TWIST = Math.toRadians(45.0);
    private static final double FLEX_DAMPING = 8.0;
    private static final double AIR_DRAG = 0.4;
    private static final double SPIN_DRAG = 1.5;
    private static final double MAX_END_DRIFT = 1.5;
    /** How far solid block shapes are grown when testing for obstruction. */
    private static final double OBSTRUCTION_MARGIN = 0.15;
    private static final double TORN_GAP = 0.75;

    /** Half-dim of each segment box. */
    private static final Vector3dc HALF_EXTENTS = new Vector3d(0.25, 0.5, 0.25);
    private static final Quaterniond IDENTITY = new Quaterniond();

    public final UUID id;
    public BlockPos start;
    public BlockPos end;
    /** Number of segments, one box and one slot each. */
    public final int segments;
    /**
     * Stored poses, seven doubles per segment. Living on the entry itself
     * keeps the shape across rebuilds.
     */
    final double[] poses;
    /** The items riding the line — one slot per segment. */
    final AugerSlot[] slots;
    /** One cog flag per segment, saved with the line. */
    final boolean[] cogs;

    @Nullable
    private SubLevelPhysicsSystem system;
    private final List<BoxPhysicsObject> boxes = new ArrayList<>();
    private final List<GenericConstraintHandle> joints = new ArrayList<>();

    /** World positions of the two connectors' attachment points, refreshed on build and read-back. */
    final Vector3d startAnchor = new Vector3d();
    final Vector3d endAnchor = new Vector3d();
    /** World facings of the two connectors. */
    final Vector3d startFacing = new Vector3d(0.0, 1.0, 0.0);
    final Vector3d endFacing = new Vector3d(0.0, 1.0, 0.0);

    FlexibleAuger(UUID id, BlockPos start, BlockPos end, int segments, double[] poses) {
        this.id = id;
        this.start = start.immutable();
        this.end = end.immutable();
        this.segments = segments;
        // The array is held, not copied.
        this.poses = poses;
        this.cogs = new boolean[segments];
        this.slots = new AugerSlot[segments];
        for (int i = 0; i < segments; i++) {
            this.slots[i] = new AugerSlot();
        }
    }

    /** A fresh line fitted between two connectors. */
    static FlexibleAuger between(ServerLevel level, Anchor startSide, Anchor endSide, BlockPos start, BlockPos end) {
        double[] poses = FlexibleAugerShape.fit(startSide.world, startSide.worldFacing,
                endSide.world, endSide.worldFacing, obstruction(level));
        // Seven doubles per segment: 35 values give five segments.
        return new FlexibleAuger(UUID.randomUUID(), start, end, poses.length / 7, poses);
    }

    /** Solid blocks the line must not lie on. */
    static FlexibleAugerShape.Obstruction obstruction(ServerLevel level) {
        return point -> {
            BlockPos pos = BlockPos.containing(point.x(), point.y(), point.z());
            // Unloaded positions never count as obstructed.
            if (!level.isLoaded(pos)) {
                return false;
            }
            VoxelShape collision = level.getBlockState(pos).getCollisionShape(level, pos);
            if (collision.isEmpty()) {
                return false;
            }
            for (AABB box : collision.toAabbs()) {
                // Each box is moved to world space and grown by 0.15, so a point up to 0.15
                // outside a full block's face still counts as blocked.
                if (box.move(pos).inflate(OBSTRUCTION_MARGIN).contains(point.x(), point.y(), point.z())) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Whether any gap between consecutive segment ends, or between the line and an anchor, is too wide. */
    boolean isTorn() {
        // 0.75 * 1.5 = 1.125 blocks allowed between any two points that should meet.
        final double limit = TORN_GAP * MAX_END_DRIFT;
        Vector3d origin = new Vector3d(this.startAnchor);
        Vector3d chainEnd = new Vector3d();
        // origin holds the previous joint point: first the start anchor, then each segment's +1
        // end, compared with the next segment's -1 end.
        for (int i = 0; i < this.segments; i++) {
            FlexibleAugerShape.segmentEnd(this.poses, i, -1, chainEnd);
            if (origin.distance(chainEnd) > limit) {
                return true;
            }
            FlexibleAugerShape.segmentEnd(this.poses, i, 1, origin);
        }
        return origin.distance(this.endAnchor) > limit;
    }

    public boolean isBuilt() {
        return this.system != null;
    }

    public boolean uses(BlockPos pos) {
        return this.start.equals(pos) || this.end.equals(pos);
    }

    /**
     * Retarget an endpoint to a new block position. The physics line is
     * torn down so it is rebuilt against the new connector; the stored
     * pose stays.
     */
    void relocate(BlockPos from, BlockPos to) {
        unbuild();
        if (this.start.equals(from)) {
            this.start = to.immutable();
        }
        // Not else-if: a line with both ends at from has both moved.
        if (this.end.equals(from)) {
            this.end = to.immutable();
        }
    }

    /** The middle segment's position. */
    public Vec3 middle() {
        // Integer division: with four segments this is index 2.
        Vector3d mid = FlexibleAugerShape.position(this.poses, this.segments / 2, new Vector3d());
        return new Vec3(mid.x, mid.y, mid.z);
    }

    /**
     * One endpoint: the connector's attachment point and facing, both
     * locally and in the world, with the sub-level it sits on, if any.
     */
    record Anchor(@Nullable ServerSubLevel body, Quaterniond bodyOrientation,
                  Vector3d local, Vector3d world, Direction facing, Vector3d worldFacing) {

        /** The anchor of a loaded connector at {@code pos}, or null. */
        @Nullable
        static Anchor of(ServerLevel level, BlockPos pos) {
            if (!level.isLoaded(pos)
                    || !(level.getBlockEntity(pos) instanceof FlexibleAugerConnectorBlockEntity be)) {
                return null;
            }
            Vec3 plug = be.getAttachmentPoint();
            Vector3d local = new Vector3d(plug.x, plug.y, plug.z);
            SubLevel sub = Sable.HELPER.getContaining(level, pos);
            ServerSubLevel body = sub instanceof ServerSubLevel s ? s : null;
            Quaterniond orientation = body == null
                    ? new Quaterniond() : new Quaterniond(body.logicalPose().orientation());
            Vector3d world = body == null
                    ? new Vector3d(local)
                    : Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(local));
            Direction facing = be.getFacing();
            Vector3d worldFacing = orientation.transform(new Vector3d(
                    facing.getStepX(), facing.getStepY(), facing.getStepZ()));
            return new Anchor(body, orientation, local, world, facing, worldFacing);
        }

        /** The face's frame: body rotation plus the facing's, turned half about X for the end side. */
        Quaterniond faceFrame(int side) {
            Quaterniond q = new Quaterniond(this.bodyOrientation)
                    .mul(new Quaterniond(this.facing.getRotation()));
            // The half turn about X flips the frame's Y axis, so on the end side it points back
            // into the line rather than out of the face.
            return side < 0 ? q : q.rotateX(Math.PI);
        }

        /** The sub-level this point rides in, if it does. */
        @Nullable
        public ServerSubLevel body() { return this.body; }
    }

    /** Whether a block can anchor an auger. */
    public static boolean canHold(@Nullable BlockEntity be) {
        return be instanceof FlexibleAugerConnectorBlockEntity;
    }

    /**
     * Realize the line as constrained boxes. Returns {@code false}, to be
     * retried later, until both connectors are settled and every box
     * would be in a loaded region.
     */
    boolean build(ServerLevel level) {
        if (this.isBuilt()) {
            return true;
        }
        FlexibleAugerConnectorBlockEntity startBe = connector(level, this.start);
        FlexibleAugerConnectorBlockEntity endBe = connector(level, this.end);
        if (startBe == null || endBe == null || !startBe.isSettled() || !endBe.isSettled()) {
            return false;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Anchor startAt = Anchor.of(level, this.start);
        Anchor endAt = Anchor.of(level, this.end);
        if (container == null || startAt == null || endAt == null) {
            return false;
        }

        SubLevelPhysicsSystem physics = container.physicsSystem();
        // Lay the shape out afresh when its ends have drifted too far
        // from the connectors.
        Vector3d startBeside = FlexibleAugerShape.segmentEnd(this.poses, 0, -1, new Vector3d());
        Vector3d endBeside = FlexibleAugerShape.segmentEnd(this.poses, this.segments - 1, 1, new Vector3d());
        // More than 1.875 blocks of drift at either end triggers a fresh layout before any box is
        // made.
        if (startBeside.distance(startAt.world) > 1.875
                || endBeside.distance(endAt.world) > 1.875) {
            FlexibleAugerShape.layOut(startAt.world, startAt.worldFacing, endAt.world, endAt.worldFacing,
                    this.segments, this.poses, obstruction(level));
        }
        // Must run before the boxes are made: it rewrites the stored orientations the boxes are
        // built from.
        double knotTwist = spreadTwist(startAt, endAt);
        List<BoxPhysicsObject> fresh = new ArrayList<>(this.segments);
        for (int i = 0; i < this.segments; i++) {
            Pose3d pose = new Pose3d();
            FlexibleAugerShape.position(this.poses, i, pose.position());
            FlexibleAugerShape.orientation(this.poses, i, pose.orientation());
            BoxPhysicsObject box = new BoxPhysicsObject(pose, HALF_EXTENTS, SEGMENT_MASS);
            // Wait until every box would be in a loaded region.
            if (!physics.getTicketManager().wouldBeLoaded(level, box)) {
                return false;
            }
            fresh.add(box);
        }

        // Set before the boxes are added, so the unbuild below can remove them if a joint fails.
        this.system = physics;
        for (BoxPhysicsObject box : fresh) {
            physics.addObject(box);
            this.boxes.add(box);
        }
        var pipeline = physics.getPipeline();
        // Short-circuits: once one join fails the rest are skipped, and unbuild removes the joints
        // already made.
        boolean joined = this.joinEnd(pipeline, startAt, this.boxes.getFirst(), 0, -1)
                && this.joinEnd(pipeline, endAt, this.boxes.getLast(), this.segments - 1, 1);
        for (int i = 1; i < this.boxes.size() && joined; i++) {
            joined = this.joinKnot(pipeline, this.boxes.get(i - 1), this.boxes.get(i), knotTwist);
        }
        if (!joined) {
            this.unbuild();
            return false;
        }
        this.refreshAnchors(startAt, endAt);
        return true;
    }

    private static final double KNOT_MAX_STRETCH = 0.25;
    private static final double KNOT_MAX_SQUASH = KNOT_MAX_STRETCH / 4;
    private static final double KNOT_BEND_STIFFNESS = 30.0;
    private static final double KNOT_BEND_DAMPING = KNOT_BEND_STIFFNESS * 0.4;
    private static final double KNOT_TWIST_STIFFNESS = 6.0;
    private static final double KNOT_TWIST_DAMPING = KNOT_TWIST_STIFFNESS * 2.0;
    private static final double KNOT_STRETCH_STIFFNESS = 200.0;
    private static final double KNOT_STRETCH_DAMPING = KNOT_STRETCH_STIFFNESS * 0.15;

    /**
     * Join an end segment to its connector: the connector side sits just
     * off the attachment point along the facing, and the segment is held
     * along the connector's facing.
     */
    private boolean joinEnd(PhysicsPipeline pipeline, Anchor anchor, BoxPhysicsObject box, int i, int sign) {
        // 0.1875 past the attachment point along the facing. localB is 0.6875 from the segment
        // centre, the 0.5 half-length plus that same 0.1875, so knotted segments sit 1.375 apart
        // centre to centre; pushBack and spring use that spacing.
        Vector3d localA = new Vector3d(anchor.local).add(anchor.facing.getStepX() * 0.1875,
                anchor.facing.getStepY() * 0.1875, anchor.facing.getStepZ() * 0.1875);
        // The segment's own end facing the connector.
        Vector3d localB = new Vector3d(0.0, sign * KNOT_GAP, 0.0);
        // The start segment's +Y runs away from its connector and the end segment's +Y runs toward
        // its connector, so both point along the line from start to end.
        Vector3d worldAway = new Vector3d(anchor.worldFacing).mul(sign < 0 ? 1.0 : -1.0);
        Quaterniond ownOrientation = FlexibleAugerShape.orientation(this.poses, i, new Quaterniond());
        Vector3d currentAway = ownOrientation.transform(new Vector3d(0.0, 1.0, 0.0));
        // Turn the segment's current axis onto the connector's direction,
        // then express that frame in the connector body's terms.
        Quaterniond worldRotation = new Quaterniond().rotationTo(currentAway, worldAway).mul(ownOrientation);
        // Expressed relative to the body; with no body the orientation is identity and this stays
        // the world frame.
        Quaterniond bodyRotation = anchor.bodyOrientation.conjugate(new Quaterniond()).mul(worldRotation);

        GenericConstraintHandle joint;
        // The lower-index side is always the first body, matching joinKnot's (below, above), so
        // every joint's frames run the same way along the line.
        if (sign < 0) {
            joint = (GenericConstraintHandle) pipeline.addConstraint(anchor.body, box,
                    new GenericConstraintConfiguration(localA, localB, bodyRotation, IDENTITY,
                            EnumSet.of(ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Z)));
        } else {
            joint = (GenericConstraintHandle) pipeline.addConstraint(box, anchor.body,
                    new GenericConstraintConfiguration(localB, localA, IDENTITY, bodyRotation,
                            EnumSet.of(ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Z)));
        }
        if (joint == null) {
            return false;
        }
        // No contacts between the end segment and a connector's sub-level.
        if (anchor.body != null) {
            joint.setContactsEnabled(false);
        }
        tuneKnot(joint);
        return true;
    }

    /** Distance from a segment's centre to the joint at either of its ends. */
    private static final double KNOT_GAP = 0.6875;

    private boolean joinKnot(PhysicsPipeline pipeline, BoxPhysicsObject below, BoxPhysicsObject above, double extraTwist) {
        Vector3d belowAbove = new Vector3d(0.0, KNOT_GAP, 0.0);
        Vector3d aboveBelow = new Vector3d(0.0, -KNOT_GAP, 0.0);
        // Each knot's rest relation carries its share of the end-to-end twist.
        Quaterniond frameB = new Quaterniond().rotationY(-extraTwist);
        GenericConstraintConfiguration config = new GenericConstraintConfiguration(
                belowAbove, aboveBelow, IDENTITY, frameB,
                EnumSet.of(ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Z));
        GenericConstraintHandle joint = (GenericConstraintHandle) pipeline.addConstraint(below, above, config);
        if (joint == null) {
            return false;
        }
        // Unlike an end joint on a sub-level, neighbouring segments keep contacts with each other.
        joint.setContactsEnabled(true);
        this.tuneKnot(joint);
        return true;
    }

    /**
     * Spread the twist between the two connector faces evenly over every
     * knot: each segment is turned about its own axis so that all knots
     * carry the same share. The end twists count only their remainder
     * after whole quarter turns. Returns the per-knot share.
     */
    private double spreadTwist(Anchor startAt, Anchor endAt) {
        int count = this.segments;
        Quaterniond[] seeds = new Quaterniond[count];
        for (int i = 0; i < count; i++) {
            seeds[i] = FlexibleAugerShape.orientation(this.poses, i, new Quaterniond());
        }
        // count + 1 entries: the start joint, the count - 1 knots between segments, then the end
        // joint.
        double[] observed = new double[count + 1];
        observed[0] = quarterRemainder(twist(startAt.faceFrame(-1), seeds[0]));
        for (int i = 1; i < count; i++) {
            observed[i] = twist(seeds[i - 1], seeds[i]);
        }
        observed[count] = quarterRemainder(twist(seeds[count - 1], endAt.faceFrame(1)));
        double total = 0.0;
        for (double v : observed) {
            total += v;
        }
        double share = total / (count + 1);
        // Walking the line, turn each segment about its own axis by the
        // accumulated difference so every knot ends up with the share.
        Vector3d at = new Vector3d();
        double prefix = 0.0;
        // Worked example with three segments and observed twists 0.2, 0, 0, 0.2: the share is 0.4
        // / 4 = 0.1 and the prefixes run -0.1, 0, 0.1, so both end joints and every knot come out
        // at 0.1. After the last segment the prefix equals observed[count] minus the share, which
        // brings the end joint to the share as well.
        for (int i = 0; i < count; i++) {
            prefix += share - observed[i];
            // rotateY turns about the segment's own axis, so knot i gains this prefix and knot i +
            // 1 loses it.
            seeds[i].rotateY(prefix);
            FlexibleAugerShape.position(this.poses, i, at);
            FlexibleAugerShape.write(this.poses, i, at, seeds[i]);
        }
        return share;
    }

    /** The turn about Y from {@code from} to {@code to} once their Y axes are aligned, in (-pi, pi]. */
    private static double twist(Quaterniondc from, Quaterniondc to) {
        Vector3d fromAxis = from.transform(new Vector3d(0.0, 1.0, 0.0));
        Vector3d toAxis = to.transform(new Vector3d(0.0, 1.0, 0.0));
        // Align from's Y axis onto to's, then take what rotation is left; with the axes matched it
        // is a turn about Y only.
        Quaterniond relative = new Quaterniond().rotationTo(fromAxis, toAxis).mul(from).conjugate().mul(to);
        // A pure turn a about Y has y = sin(a/2) and w = cos(a/2), so twice atan2 recovers a, in
        // (-2pi, 2pi] before the wrap below.
        double angle = 2.0 * Math.atan2(relative.y, relative.w);
        return angle > Math.PI ? angle - 2.0 * Math.PI
                : angle <= -Math.PI ? angle + 2.0 * Math.PI
                : angle;
    }

    /** What is left of the angle after removing the nearest whole quarter turn. */
    private static double quarterRemainder(double angle) {
        // The result lies in [-pi/4, pi/4]. For example 1.7 rad rounds to one quarter turn and
        // leaves about 0.13 rad, so whole quarter turns at an end are not spread along the line.
        return angle - Math.round(angle / (Math.PI / 2.0)) * (Math.PI / 2.0);
    }

    /** Limit and spring a joint's stretch, bend and twist, and track it. */
    private void tuneKnot(GenericConstraintHandle joint) {
        // Squash is a quarter of stretch: -0.0625 to 0.25 along the line's axis. LINEAR_Y and the
        // three angular axes are the ones limited and sprung here; the configuration names only
        // LINEAR_X and LINEAR_Z.
        joint.setLimit(ConstraintJointAxis.LINEAR_Y, -KNOT_MAX_SQUASH, KNOT_MAX_STRETCH);
        joint.setLimit(ConstraintJointAxis.ANGULAR_X, -KNOT_MAX_BEND, KNOT_MAX_BEND);
        joint.setLimit(ConstraintJointAxis.ANGULAR_Z, -KNOT_MAX_BEND, KNOT_MAX_BEND);
        joint.setLimit(ConstraintJointAxis.ANGULAR_Y, -KNOT_MAX_TWIST, KNOT_MAX_TWIST);
        // Every motor targets 0: stretch stiffness 200 with damping 30, bend 30 with 12, twist 6
        // with 12.
        joint.setMotor(ConstraintJointAxis.LINEAR_Y, 0.0, KNOT_STRETCH_STIFFNESS, KNOT_STRETCH_DAMPING, false, 0.0);
        joint.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, KNOT_BEND_STIFFNESS, KNOT_BEND_DAMPING, false, 0.0);
        joint.setMotor(ConstraintJointAxis.ANGULAR_Z, 0.0, KNOT_BEND_STIFFNESS, KNOT_BEND_DAMPING, false, 0.0);
        joint.setMotor(ConstraintJointAxis.ANGULAR_Y, 0.0, KNOT_TWIST_STIFFNESS, KNOT_TWIST_DAMPING, false, 0.0);
        // Every tuned joint is tracked, so unbuild removes it and readBack checks it.
        this.joints.add(joint);
    }

    private void refreshAnchors(@Nullable Anchor startAt, @Nullable Anchor endAt) {
        if (startAt != null) {
            this.startAnchor.set(startAt.world);
            this.startFacing.set(startAt.worldFacing);
        }
        if (endAt != null) {
            this.endAnchor.set(endAt.world);
            this.endFacing.set(endAt.worldFacing);
        }
    }

    /** Tear down the boxes and constraints; the stored pose survives for the rebuild. */
    void unbuild() {
        for (GenericConstraintHandle joint : this.joints) {
            // Only joints still valid are removed; the list is cleared either way.
            if (joint.isValid()) {
                joint.remove();
            }
        }
        this.joints.clear();
        // system is set before any box is added, so a null system means there are no boxes to
        // remove.
        if (this.system != null) {
            for (BoxPhysicsObject box : this.boxes) {
                this.system.removeObject(box);
            }
        }
        this.boxes.clear();
        this.system = null;
    }

    /**
     * Blend each segment's velocity toward its neighbours' average and
     * apply linear and angular drag. Does nothing while any box is
     * inactive.
     */
    void damp(PhysicsPipeline pipeline, double dt) {
        int n = this.boxes.size();
        if (n == 0) {
            return;
        }
        for (BoxPhysicsObject box : this.boxes) {
            // The whole line is skipped rather than damped in part.
            if (!box.isActive()) {
                return;
            }
        }
        Vector3d[] vel = new Vector3d[n];
        Vector3d[] angVel = new Vector3d[n];
        // Velocities are snapshotted before any change, so each segment blends toward its
        // neighbours' values from before this call, whatever the loop order.
        for (int i = 0; i < n; i++) {
            vel[i] = pipeline.getLinearVelocity(this.boxes.get(i), new Vector3d());
            angVel[i] = pipeline.getAngularVelocity(this.boxes.get(i), new Vector3d());
        }
        // Exponential fractions keep the effect independent of step size: at dt = 0.05, flex is
        // about 0.33, air about 0.02 and spin about 0.07 of the difference per call.
        double flex = 1.0 - Math.exp(-FLEX_DAMPING * dt);
        double air = 1.0 - Math.exp(-AIR_DRAG * dt);
        double spin = 1.0 - Math.exp(-SPIN_DRAG * dt);
        Vector3d neighbours = new Vector3d();
        Vector3d spun = new Vector3d();
        Vector3d dv = new Vector3d();
        Vector3d domega = new Vector3d();

        for (int i = 0; i < n; i++) {
            neighbours.zero();
            spun.zero();
            int count = 0;
            // End segments average one neighbour, inner segments two; a single-segment line gets
            // drag only.
            if (i > 0) {
                neighbours.add(vel[i - 1]);
                spun.add(angVel[i - 1]);
                count++;
            }
            if (i < n - 1) {
                neighbours.add(vel[i + 1]);
                spun.add(angVel[i + 1]);
                count++;
            }
            dv.zero();
            domega.zero();
            if (count > 0) {
                neighbours.div(count);
                spun.div(count);
                dv.fma(flex, neighbours.sub(vel[i]));
                domega.fma(flex, spun.sub(angVel[i]));
            }
            dv.fma(-air, vel[i]);
            domega.fma(-spin, angVel[i]);
            pipeline.addLinearAndAngularVelocity(this.boxes.get(i), dv, domega);
        }
    }

    // ---- per-frame -------------------------------------------------------

    /**
     * Read the solved shape back into the stored poses. Returns
     * {@code false} if any box is inactive or any joint is no longer valid.
     */
    boolean readBack(ServerLevel level) {
        // All checks run before any write, so a false return leaves the stored poses unchanged.
        for (BoxPhysicsObject box : this.boxes) {
            if (!box.isActive()) {
                return false;
            }
        }
        for (GenericConstraintHandle joint : this.joints) {
            if (!joint.isValid()) {
                return false;
            }
        }
        Quaterniond rotation = new Quaterniond();
        for (int i = 0; i < this.boxes.size(); i++) {
            BoxPhysicsObject box = this.boxes.get(i);
            // Refresh the box's pose from the solver before reading it.
            box.updatePose();
            Pose3dc pose = box.getPose();
            rotation.set(pose.orientation());
            FlexibleAugerShape.write(this.poses, i, pose.position(), rotation);
        }
        // A null anchor leaves that side's stored anchor and facing as they were.
        this.refreshAnchors(Anchor.of(level, this.start), Anchor.of(level, this.end));
        return true;
    }

    // ---- items -----------------------------------------------------------

    /** Walk every slot's item toward its outlet. */
    void moveItems(ServerLevel level) {
        FlexibleAugerConnectorBlockEntity startBe = connector(level, this.start);
        FlexibleAugerConnectorBlockEntity endBe = connector(level, this.end);
        if (startBe == null || endBe == null) {
            return; // an end is unloaded; items wait mid-line
        }
        float speed = startBe.getSpeed();
        float step = AugerSlot.itemSpeed(speed);
        // With no forward step every slot is reset and nothing moves.
        if (step <= 0.0f) {
            for (AugerSlot slot : this.slots) {
                slot.reset();
            }
            return;
        }
        // Direction comes from the start connector alone.
        boolean startToEnd = startBe.flowsAway();
        BlockPos outlet = startToEnd ? this.end : this.start;
        // Outlet slot first, so each item moves into a slot that has
        // already advanced this tick.
        for (int k = this.segments - 1; k >= 0; k--) {
            // k follows the flow direction; convert to an array index.
            int i = startToEnd ? k : this.segments - 1 - k;
            AugerSlot slot = this.slots[i];
            if (!slot.advance(step)) {
                continue;
            }
            // k == segments - 1 is the slot at the outlet, whichever array end that is.
            if (k == this.segments - 1) {
                slot.setStack(this.deliver(level, outlet, slot.getStack()));
            } else {
                int next = startToEnd ? i + 1 : i - 1;
                // Whatever the next slot does not take stays in this slot.
                slot.setStack(this.slots[next].insert(slot.getStack()));
            }
        }
    }

    /**
     * Hand a stack leaving the line to the outlet's docked port, to the
     * line on a locked magnetic connector's partner, or to the connector
     * itself. Returns what was not taken.
     */
    private ItemStack deliver(ServerLevel level, BlockPos outlet, ItemStack stack) {
        // Tried in order: a docked port that names this connector back, then a locked magnetic
        // coupling, then the connector itself.
        FlexibleAugerPortBlockEntity port = dockedPort(level, outlet);
        if (port != null) {
            return port.acceptFromLine(stack);
        }
        FlexibleAugerConnectorBlockEntity be = connector(level, outlet);
        if (be instanceof MagneticAugerConnectorBlockEntity lock && lock.isLocked()) {
            MagneticAugerConnectorBlockEntity partner = lock.getCoupledPartner();
            // A locked magnetic connector never falls through to its own acceptFromLine. With no
            // partner line, or a partner on this same line, the stack stays where it is.
            FlexibleAuger relay = partner == null ? null
                    : FlexibleAugers.get(level).at(partner.getBlockPos());
            // Relay into another line only.
            return relay == null || relay == this ? stack
                    : relay.receive(level, partner.getBlockPos(), stack);
        }
        return be == null ? stack : be.acceptFromLine(stack);
    }

    /**
     * Accept a stack at one of this line's connectors, if the line is
     * built and that connector feeds into it. Returns what did not fit.
     */
    public ItemStack receive(ServerLevel level, BlockPos connector, ItemStack stack) {
        if (!this.isBuilt() || !this.uses(connector)) {
            return stack;
        }
        FlexibleAugerConnectorBlockEntity be = connector(level, connector);
        if (be == null || !be.flowsAway()) {
            return stack;
        }
        // The start connector feeds slot 0, the end connector the last slot.
        return this.slots[connector.equals(this.start) ? 0 : this.segments - 1].insert(stack);
    }

    /**
     * A replacement entry carrying this line's slots into a resized pose
     * array, shifted by {@code split}; items that fall off are dropped.
     */
    FlexibleAuger resized(ServerLevel level, double[] poses, int split) {
        FlexibleAuger grown = new FlexibleAuger(this.id, this.start, this.end,
                poses.length / 7, poses);
        for (int i = 0; i < this.segments; i++) {
            // split shifts slot indices: growing at the start uses 1, so old slot 0 becomes slot
            // 1; shrinking there uses -1, so old slot 0 falls off and its stack drops at its old
            // position.
            int to = i + split;
            if (to >= 0 && to < grown.segments) {
                // Slot objects are moved over, not copied; slots that receive nothing stay fresh
                // and empty. A cog flag on a dropped segment is lost.
                grown.slots[to] = this.slots[i];
                grown.cogs[to] = this.cogs[i];
            } else if (!this.slots[i].isEmpty()) {
                Vector3d where = FlexibleAugerShape.position(this.poses, i, new Vector3d());
                Containers.dropItemStack(level, where.x, where.y, where.z, this.slots[i].getStack());
            }
        }
        return grown;
    }

    /**
     * A rigid move of a body: rotate about {@code pivot}, then shift. An
     * optional {@code partner} body is moved the same way.
     */
    record Move(ServerSubLevel body, Quaterniond rotation, Vector3d pivot, Vector3d shift,
                @Nullable ServerSubLevel partner) {

        Move(ServerSubLevel body, Quaterniond rotation, Vector3d pivot, Vector3d shift) {
            this(body, rotation, pivot, shift, null);
        }

        /** Where the move takes {@code local}, written into {@code into}. */
        Vector3d apply(Vector3dc local, Vector3d into) {
            // into = rotation * (local - pivot) + pivot + shift. With pivot (1, 0, 0), a half turn
            // about Y and shift (0, 1, 0), local (2, 0, 0) goes to (0, 1, 0).
            return this.rotation.transform(into.set(local).sub(this.pivot)).add(this.pivot).add(this.shift);
        }

        /** The same move with an extra shift added. */
        Move then(Vector3dc extra) {
            return new Move(this.body, this.rotation, this.pivot,
                    new Vector3d(this.shift).add(extra), this.partner);
        }

        /** The same move, also carrying a partner body. */
        Move carrying(@Nullable ServerSubLevel partner) {
            return new Move(this.body, this.rotation, this.pivot, this.shift, partner);
        }

        /** The partner body moved along ({@code null} if none). */
        @Nullable
        public ServerSubLevel partner() { return this.partner; }
    }

    /** Where a new end segment would sit, and the move that goes with it. */
    private record Placement(Vector3d center, Quaterniond orientation, Move move) {}

    /**
     * A new end segment pushed straight out of the moving connector along
     * its facing, with the connector's body stepping back by one segment
     * length.
     */
    private Placement pushBack(Anchor anchor, boolean atEnd, int segment, Quaterniondc orientation) {
        // top lies 0.5 behind the attachment point. Once the body steps back 1.375, the moved
        // mouth is 1.1875 behind, exactly 0.6875 from top, the new segment's joint offset.
        Vector3d out = new Vector3d(anchor.worldFacing()).normalize();
        Vector3d mouth = new Vector3d(anchor.world()).fma(0.1875, out);
        Vector3d top = new Vector3d(mouth).fma(-KNOT_GAP, out);
        // Same axis rule as joinEnd: +Y away from the start connector, toward the end connector.
        Vector3d axis = new Vector3d(out).mul(atEnd ? -1.0 : 1.0);
        Vector3d current = orientation.transform(new Vector3d(0.0, 1.0, 0.0), new Vector3d());
        Quaterniond aligned = new Quaterniond().rotationTo(current, axis)
                .mul(new Quaterniond(orientation));
        return new Placement(top, aligned,
                new Move(anchor.body(), new Quaterniond(), new Vector3d(), new Vector3d(out).mul(-FlexibleAugerShape.PITCH)));
    }

    /** A resized pose array, the slot shift to apply, and the moves for the free ends. */
    record Spring(double[] poses, int shift, @Nullable Move startMove, @Nullable Move endMove) {
        @Nullable
        public Move startMove() { return this.startMove; }

        @Nullable
        public Move endMove() { return this.endMove; }
    }

    /**
     * Grow ({@code attract}) or shrink the line by one segment at a free
     * end, moving that end's body to match. When both ends are free, the
     * end side is used and the move is split evenly between the two ends.
     * Null if neither end is free or the line is too short to shrink.
     */
    @Nullable
    Spring spring(boolean attract, @Nullable Anchor start, @Nullable Anchor end,
                  FlexibleAugerShape.Obstruction blocked) {
        int n = this.segments;
        // && binds tighter: shrinking needs at least two segments, and either way at least one end
        // must be free.
        if (!attract && n < 2 || start == null && end == null) {
            return null;
        }
        // The end side is used whenever it is free, even when the start is free too.
        boolean atEnd = end != null;
        Anchor live = atEnd ? end : start;
        int outlet = atEnd ? n - 1 : 0;
        // The outlet's neighbour; it is -1 for a one-segment line, and is read only when n >= 2.
        int toward = atEnd ? n - 2 : 1;
        Vector3d egress = FlexibleAugerShape.position(this.poses, outlet, new Vector3d());
        Quaterniond egressRot = FlexibleAugerShape.orientation(this.poses, outlet, new Quaterniond());
        double[] frame;
        Move ride;
        if (attract) {
            // Candidates: push a segment out of the connector, continue
            // the last bend by one more segment, or extend straight on.
            List<Placement> candidates = new ArrayList<>(3);
            candidates.add(this.pushBack(live, atEnd, outlet, egressRot));
            if (n >= 2) {
                Vector3d anchorPos = FlexibleAugerShape.position(this.poses, toward, new Vector3d());
                Quaterniond anchorRot = FlexibleAugerShape
                        .orientation(this.poses, toward, new Quaterniond());
                // bend is the turn from the neighbour's orientation to the outlet's. Applying it
                // once more to the outlet's offset from its neighbour continues the curve by one
                // segment, and the body turns with it about the old outlet centre.
                Quaterniond bend = new Quaterniond(egressRot).mul(anchorRot.conjugate(new Quaterniond()));
                Vector3d head = bend.transform(new Vector3d(egress).sub(anchorPos)).add(egress);
                candidates.add(new Placement(head, new Quaterniond(bend).mul(egressRot),
                        new Move(live.body(), bend, new Vector3d(egress), new Vector3d(head).sub(egress))));
            }
            // Straight on: one 1.375 spacing along the outlet's own axis, outward on the growing
            // side.
            Vector3d popped = egressRot.transform(new Vector3d(0.0, atEnd ? FlexibleAugerShape.PITCH : -FlexibleAugerShape.PITCH, 0.0));
            candidates.add(new Placement(new Vector3d(egress).add(popped), new Quaterniond(egressRot),
                    new Move(live.body(), new Quaterniond(), new Vector3d(), popped)));
            // Take the first candidate clear of blocks and other
            // segments whose connector also lands clear; else the first.
            Placement placed = candidates.getFirst();
            for (Placement candidate : candidates) {
                // A candidate must be clear at its centre and both ends, stay at least 1.0 from
                // every segment but the outlet, and leave the moved connector point unobstructed.
                if (!blocked(candidate.center(), candidate.orientation(), blocked)
                        && !crowds(candidate.center(), outlet)
                        && !blocked.blocks(candidate.move().apply(live.world(), new Vector3d()))) {
                    placed = candidate;
                    break;
                }
            }
            frame = new double[(n + 1) * 7];
            // Growing at the end appends after the old poses; growing at the start shifts them up
            // one segment and writes the new one at index 0.
            System.arraycopy(this.poses, 0, frame, atEnd ? 0 : 7, n * 7);
            int added = atEnd ? n : 0;
            FlexibleAugerShape.write(frame, added, placed.center(), placed.orientation());
            ride = placed.move();
        } else {
            // Drop the end segment; the connector follows where the
            // removed segment's turn onto its neighbour would take it.
            Vector3d anchorPos = FlexibleAugerShape.position(this.poses, toward, new Vector3d());
            Quaterniond anchorRot = FlexibleAugerShape
                    .orientation(this.poses, toward, new Quaterniond());
            Quaterniond bend = new Quaterniond(anchorRot).mul(egressRot.conjugate(new Quaterniond()));
            frame = new double[(n - 1) * 7];
            // Drops the last segment's seven doubles, or the first's when shrinking at the start.
            System.arraycopy(this.poses, atEnd ? 0 : 7, frame, 0, (n - 1) * 7);
            // Only the resulting translation is kept; the body isn't turned.
            Move turn = new Move(live.body(), bend, new Vector3d(egress),
                    new Vector3d(anchorPos).sub(egress));
            Vector3d glide = turn.apply(live.world(), new Vector3d()).sub(live.world());
            ride = new Move(live.body(), new Quaterniond(), new Vector3d(), glide);
        }
        Move startRide = atEnd ? null : ride;
        Move endRide = atEnd ? ride : null;
        if (start != null && end != null) {
            // Both ends free: shift the whole line back by half the move,
            // and have the start end take that same half-move back.
            Vector3d back = ride.apply(live.world(), new Vector3d()).sub(live.world()).mul(-0.5);
            Vector3d point = new Vector3d();
            Quaterniond rotation = new Quaterniond();
            for (int i = 0; i < frame.length / 7; i++) {
                FlexibleAugerShape.position(frame, i, point).add(back);
                FlexibleAugerShape.write(frame, i, point,
                        FlexibleAugerShape.orientation(frame, i, rotation));
            }
            endRide = ride.then(back);
            startRide = new Move(start.body(), new Quaterniond(), new Vector3d(), back);
        }
        // The slot shift matches resized: +1 when a segment is added at the start, -1 when one is
        // removed there, 0 on the end side. With both ends free the end side is used, so it is 0.
        return new Spring(frame, attract ? (atEnd ? 0 : 1) : (atEnd ? 0 : -1), startRide, endRide);
    }

    /** Whether a segment's centre or either end is obstructed. */
    private static boolean blocked(Vector3dc center, Quaterniondc orientation,
                                   FlexibleAugerShape.Obstruction blocked) {
        // Samples at 0.45 from the centre, just inside a segment box's 0.5 half-length.
        Vector3d half = orientation.transform(new Vector3d(0.0, 0.45, 0.0));
        return blocked.blocks(center)
                || blocked.blocks(new Vector3d(center).add(half))
                || blocked.blocks(new Vector3d(center).sub(half));
    }

    /** Whether a segment centre lands within a block of any segment but {@code except}. */
    private boolean crowds(Vector3dc center, int except) {
        Vector3d other = new Vector3d();
        for (int i = 0; i < this.segments; i++) {
            if (i != except && FlexibleAugerShape.position(this.poses, i, other).distance(center) < 1.0) {
                return true;
            }
        }
        return false;
    }

    /** Teleport a move's body, and its partner if any, by the move. */
    static void apply(SubLevelPhysicsSystem system, Move move) {
        teleport(system, move.body(), move);
        if (move.partner() != null) {
            teleport(system, move.partner(), move);
        }
    }

    private static void teleport(SubLevelPhysicsSystem system, ServerSubLevel body, Move move) {
        Pose3d pose = body.logicalPose();
        Vector3d target = move.apply(pose.position(), new Vector3d());
        // The move's rotation is applied on the world side of the body's orientation, and the
        // product is renormalised.
        Quaterniond rotation = new Quaterniond(move.rotation()).mul(pose.orientation()).normalize();
        system.getPipeline().teleport(body, target, rotation);
    }

    /**
     * What moves along with a connector's body: a {@link Carried} with no
     * partner for a connector that isn't held, or the other sub-level
     * holding it (its dock, or a magnetic connector's coupled partner).
     * Null if the end has no body, a body is staff-locked, the connector
     * is not settled, or there is no holder.
     */
    @Nullable
    static Carried carried(ServerLevel level, BlockPos pos, Anchor end) {
        if (end.body() == null
                || !(level.getBlockEntity(pos) instanceof FlexibleAugerConnectorBlockEntity be)
                || isStaffLocked(level, end.body())) {
            return null;
        }
        // An unheld connector moves alone, even before it is settled.
        if (!be.isHeld()) {
            return new Carried(null);
        }
        if (!be.isSettled()) {
            return null;
        }
        MagneticAugerConnectorBlockEntity partner = be instanceof MagneticAugerConnectorBlockEntity lock
                ? lock.getCoupledPartner() : null;
        // A magnetic connector is held by its coupled partner, else (like any other connector) by its dock.
        BlockPos holderPos = partner != null ? partner.getBlockPos() : be.getDockPos();
        if (holderPos == null) {
            return null;
        }
        SubLevel host = Sable.HELPER.getContaining(level, holderPos);
        if (host instanceof ServerSubLevel live && !isStaffLocked(level, live)) {
            // A holder on the end's own sub-level adds no partner, so that body is not moved
            // twice.
            return new Carried(live == end.body() ? null : live);
        }
        return null;
    }

    /** The other sub-level carried along with an end, or null for none. */
    record Carried(@Nullable ServerSubLevel partner) {
        /**
         * Whether this end's partner or body is the other end's body or
         * partner.
         */
        boolean shares(@Nullable ServerSubLevel body,
                       @Nullable ServerSubLevel otherBody, @Nullable Carried other) {
            // A null record for the other end counts as having no partner.
            ServerSubLevel otherPartner = other == null ? null : other.partner();
            return this.partner != null && (this.partner == otherBody || this.partner == otherPartner)
                    || body != null && (body == otherBody || body == otherPartner);
        }
    }

    /** Whether the physics staff has the body locked. */
    private static boolean isStaffLocked(ServerLevel level, ServerSubLevel body) {
        return PhysicsStaffServerHandler.get(level).isLocked(body);
    }

    // ---- persistence -----------------------------------------------------

    /** The per-segment cog flags, one byte each. */
    byte[] cogBytes() {
        byte[] packed = new byte[this.segments];
        for (int i = 0; i < this.segments; i++) {
            // 1 for a cog, 0 otherwise; load treats any non-zero byte as set.
            packed[i] = (byte) (this.cogs[i] ? 1 : 0);
        }
        return packed;
    }

    /** A copy of the riding items, one per slot. */
    List<ItemStack> contents() {
        List<ItemStack> copy = new ArrayList<>(this.segments);
        for (AugerSlot slot : this.slots) {
            copy.add(slot.getStack().copy());
        }
        return copy;
    }

    /** Drop every riding stack at its segment's position and empty the slots. */
    void dropContents(ServerLevel level) {
        Vector3d at = new Vector3d();
        for (int i = 0; i < this.segments; i++) {
            ItemStack stack = this.slots[i].getStack();
            if (stack.isEmpty()) {
                continue;
            }
            FlexibleAugerShape.position(this.poses, i, at);
            Containers.dropItemStack(level, at.x, at.y, at.z, stack);
            // Emptied after dropping so the same stack cannot be dropped twice.
            this.slots[i].setStack(ItemStack.EMPTY);
        }
    }

    @Nullable
    private static FlexibleAugerConnectorBlockEntity connector(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos)
                instanceof FlexibleAugerConnectorBlockEntity be ? be : null;
    }

    @Nullable
    private static FlexibleAugerPortBlockEntity dockedPort(ServerLevel level, BlockPos connectorPos) {
        FlexibleAugerConnectorBlockEntity be = connector(level, connectorPos);
        BlockPos portPos = be == null ? null : be.getDockPos();
        // The port must name this connector back; a dock position alone is not enough.
        if (portPos == null || !level.isLoaded(portPos)
                || !(level.getBlockEntity(portPos) instanceof FlexibleAugerPortBlockEntity port)
                || !connectorPos.equals(port.getCoupledConnectorPos())) {
            return null;
        }
        return port;
    }

    // ---- NBT ---------------------------------------------------------------

    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", this.id);
        tag.put("Start", NbtUtils.writeBlockPos(this.start));
        tag.put("End", NbtUtils.writeBlockPos(this.end));
        ListTag poseList = new ListTag();
        for (double value : this.poses) {
            poseList.add(DoubleTag.valueOf(value));
        }
        tag.put("Poses", poseList);
        ListTag items = new ListTag();
        for (AugerSlot slot : this.slots) {
            items.add(slot.save(registries, true));
        }
        tag.put("Items", items);
        tag.putByteArray("Cogs", this.cogBytes());
        return tag;
    }

    @Nullable
    static FlexibleAuger load(CompoundTag tag, HolderLookup.Provider registries) {
        BlockPos start = NbtUtils.readBlockPos(tag, "Start").orElse(null);
        BlockPos end = NbtUtils.readBlockPos(tag, "End").orElse(null);
        ListTag poseList = tag.getList("Poses", Tag.TAG_DOUBLE);
        // Poses must be a non-empty multiple of seven doubles, one pose per segment; anything else
        // yields null.
        if (start == null || end == null || !tag.hasUUID("Id")
                || poseList.isEmpty() || poseList.size() % 7 != 0) {
            return null;
        }
        double[] poses = new double[poseList.size()];
        for (int i = 0; i < poses.length; i++) {
            poses[i] = poseList.getDouble(i);
        }
        FlexibleAuger entry = new FlexibleAuger(tag.getUUID("Id"), start, end,
                poses.length / 7, poses);
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        // Extra saved items are ignored and missing ones leave fresh empty slots; cog flags below
        // follow the same rule and default to false.
        for (int i = 0; i < Math.min(items.size(), entry.segments); i++) {
            entry.slots[i].load(items.getCompound(i), registries, true);
        }
        byte[] cogs = tag.getByteArray("Cogs");
        for (int i = 0; i < Math.min(cogs.length, entry.segments); i++) {
            entry.cogs[i] = cogs[i] != 0;
        }
        return entry;
    }
}
