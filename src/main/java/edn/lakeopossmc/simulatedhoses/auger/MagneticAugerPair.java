package edn.lakeopossmc.simulatedhoses.auger;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetPair;

import edn.lakeopossmc.simulatedhoses.blocks.MagneticAugerConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Magnetic pairing between two auger connectors, which couples them once their flanges meet face to face.
 */
public class MagneticAugerPair extends MagnetPair<MagneticAugerConnectorBlockEntity> {

    public static final double MAGNET_STRENGTH = 1000;
    public static final double MAGNET_RANGE = 10;
    public static final double MAGNET_LINEAR_ACCELERATION_LIMIT = 500;
    public static final double MAGNET_ANGULAR_ACCELERATION_LIMIT = 50;

    /**
     * Coupling happens under this distance, in blocks.
     */
    public static final double COUPLING_DISTANCE = 0.5;
    /**
     * In degrees; the flange axes must be within this angle of pointing straight at each other.
     */
    public static final double COUPLING_ANGLE = 20;

    /**
     * Distances over which the near field blends in: full at NEAR_FULL and closer, none at NEAR_START and beyond.
     */
    private static final double NEAR_FULL = 1.5;
    private static final double NEAR_START = 3.0;

    /**
     * Far field stiffness as a fraction of m1·m2·forceScale.
     */
    private static final double FAR_PULL = 1.0 / 3.0;

    /**
     * Scratch vector for the second cross product in getTorque.
     */
    private final Vector3d v = new Vector3d();

    // Scratch world velocities for the relative-velocity read.
    private final Vector3d velocity1 = new Vector3d();
    private final Vector3d velocity2 = new Vector3d();

    public MagneticAugerPair(final Level level, final BlockPos pos1, final BlockPos pos2) {
        super(level, pos1, pos2);
    }

    public static Vector3d getRelativeFlangePosition(final MagneticAugerConnectorBlockEntity magnet1, final MagneticAugerConnectorBlockEntity magnet2, final Vector3d dest) {
        return getRelativePosition(magnet1,
                                   magnet2,
                                   magnet1.getFlangePosition(),
                                   magnet2.getFlangePosition(),
                                   dest);
    }

    @Override
    public void tick() {
        // Coupling is checked after the base pair has applied its forces this tick.
        super.tick();
        tryCouple();
    }

    private void tryCouple() {
        if (!(this.level.getBlockEntity(this.blockPos1) instanceof MagneticAugerConnectorBlockEntity magnet1)) {
            return;
        }
        if (!(this.level.getBlockEntity(this.blockPos2) instanceof MagneticAugerConnectorBlockEntity magnet2)) {
            return;
        }
        // both flanges need to be powered
        if (!magnet1.isPowered() || !magnet2.isPowered()) {
            return;
        }
        // neither may already be coupled
        if (magnet1.isCoupled() || magnet2.isCoupled()) {
            return;
        }
        // neither may be docked
        if (magnet1.getDockPos() != null || magnet2.getDockPos() != null) {
            return;
        }
        // and neither may have an attachment.
        if (magnet1.hasAttachment() || magnet2.hasAttachment()) {
            return;
        }
        // coupling demands opposite polarity
        if (!magnet1.hasOppositePolarity(magnet2)) {
            return;
        }
        // skip if either magnet has a clearly closer partner than this one.
        final Vector3d offset = getRelativeFlangePosition(magnet1, magnet2, new Vector3d());
        final double closest = Math.min(magnet1.getClosestPairDistance(), magnet2.getClosestPairDistance());
        // Squared comparison: skip when this pair is more than √2 times the closest partner
        // distance, e.g. beyond about 1.41 when the closest partner is at 1.
        if (offset.lengthSquared() > closest * closest * 2) {
            return;
        }
        // cos 20° ≈ 0.94.
        final double minCos = Math.cos(Math.toRadians(COUPLING_ANGLE));
        // close enough *and* flanges facing each other: couple.
        if (offset.lengthSquared() < COUPLING_DISTANCE * COUPLING_DISTANCE && worldDirection(magnet1, magnet1.getFlangeDirection()).dot(worldDirection(magnet2, magnet2.getFlangeDirection())) < -minCos) {
            MagneticAugerConnectorBlockEntity.couple(magnet1, magnet2);
        }
    }

    @Override
    protected double forceDistanceScale(final double distance, final MagneticAugerConnectorBlockEntity magnet1, final MagneticAugerConnectorBlockEntity magnet2) {
        final double scale = preventPairFightingScale(distance, magnet1, magnet2);
        // keep the denominator from dropping below 1 at close range.
        final double clamped = 1 + Math.max(0, distance - 0.25);
        return 4 * scale / (clamped * Math.sqrt(clamped));
    }

    @Override
    protected double torqueDistanceScale(final double distance, final MagneticAugerConnectorBlockEntity magnet1, final MagneticAugerConnectorBlockEntity magnet2) {
        final double scale = preventPairFightingScale(distance, magnet1, magnet2);
        // keep the denominator from dropping below 1 at close range.
        final double clamped = 1 + Math.max(0, distance - 0.5);
        return scale / (clamped * clamped);
    }

    /**
     * Weakens this pair when either magnet has a noticeably closer partner.
     */
    protected double preventPairFightingScale(final double distance, final MagneticAugerConnectorBlockEntity magnet1, final MagneticAugerConnectorBlockEntity magnet2) {
        final double d = Math.min(magnet1.getClosestPairDistance(), magnet2.getClosestPairDistance());
        // Only a partner closer than 90% of this distance weakens the pair, e.g. distance 4 with a
        // partner at 2 gives k ≈ 0.5 and a scale of 0.25.
        if (d < distance * 0.9) {
            final double k = d / (distance + 1e-5);
            return k * k;
        }
        return 1;
    }

    /**
     * Connects only within MAGNET_RANGE.
     */
    protected boolean canConnect(final Vector3d relativePosition, final Vector3d moment1, final Vector3d moment2) {
        // The moments play no part.
        return relativePosition.lengthSquared() < MAGNET_RANGE * MAGNET_RANGE;
    }

    /**
     * Smooth near field gate: 1 at NEAR_FULL and closer, 0 at NEAR_START and farther out.
     */
    private static double nearWeight(final double distance) {
        final double t = Mth.clamp((NEAR_START - distance) / (NEAR_START - NEAR_FULL), 0, 1);
        // Smoothstep, e.g. distance 2.25 gives t = 0.5 and a weight of 0.5.
        return t * t * (3 - 2 * t);
    }

    protected Vector3d getForce(final PairData data, final Vector3d force) {
        // the near field only applies as far as the moments face each other anti-parallel.
        final double strength = data.moment1().length() * data.moment2().length();
        // The cosine between moment1 and the negated moment2, clamped to 0..1; it is 0 when either
        // moment is zero, which also avoids dividing by zero.
        final double facing = strength > 0 ? Mth.clamp(-data.moment1().dot(data.moment2()) / strength, 0, 1) : 0;
        final double near = nearWeight(data.distance()) * facing;
        // assemble the dipole-dipole force.
        force.set(data.moment2()).mul(-0.5 * data.moment1().dot(data.relativePosition()));
        force.fma(-0.5 * data.moment2().dot(data.relativePosition()), data.moment1());
        force.fma(data.moment1().dot(data.moment2()), data.relativePosition());
        // The 1e-12 keeps a zero offset from dividing by zero.
        force.fma(3 * (data.moment1().dot(data.relativePosition()) * data.moment2().dot(data.relativePosition())) / (data.relativePosition().lengthSquared() + 1e-12), data.relativePosition());
        force.mul(data.forceScale() / 3 * near);
        // now blend in the far field
        final double far = 1 - near;
        // When the near weight is 1 the far field is skipped entirely.
        if (far > 0) {
            final double stiffness = strength * data.forceScale() * FAR_PULL;
            // a spring pulling the magnets together,
            force.fma(-stiffness * far, data.relativePosition());
            // with damping.
            addFarDamping(data, stiffness, far, force);
        }
        return force;
    }

    /**
     * Mass aware damping, c = 2·dampingRatio·√(stiffness / inverseMass), applied against the relative velocity of the two magnets.
     * The inverse mass is the sum of both bodies' inverse normal masses along the relative velocity.
     */
    private void addFarDamping(final PairData data, final double stiffness, final double weight, final Vector3d force) {
        Sable.HELPER.getVelocity(this.level, data.magnet1Pos(), velocity1);
        Sable.HELPER.getVelocity(this.level, data.magnet2Pos(), velocity2);
        // From here velocity1 holds the relative velocity, not magnet1's own.
        this.velocity1.sub(velocity2); // relative velocity, between the 2 magnets
        // A near-zero relative velocity cannot be normalized and needs no damping.
        if (this.velocity1.lengthSquared() < 1e-10) {
            return;
        }
        final Vector3d direction = new Vector3d(this.velocity1).normalize(); // the line we are braking along
        final double inverseMass = inverseNormalMass(data.body1(), data.magnet1Pos(), direction) + inverseNormalMass(data.body2(), data.magnet2Pos(), direction);
        // Both bodies absent gives 0 inverse mass and no damping.
        if (inverseMass <= 0) return;
        // With a damping ratio of 0.8, this is 80% of critical damping for the spring stiffness.
        final double damping = 2 * getDampingRatio() * Math.sqrt(stiffness / inverseMass);
        force.fma(-damping * weight, this.velocity1);
    }

    /**
     * The effective inverse mass at a body-local point along a world direction, or 0 if there is no body.
     */
    private static double inverseNormalMass(@Nullable final ServerSubLevel body, final Vector3dc localPoint, final Vector3dc worldDirection) {
        if (body == null) {
            return 0;
        }
        // The mass tracker takes a body-local direction, so the world direction is rotated by the
        // inverse orientation.
        final Vector3d local = body.logicalPose().orientation().transformInverse(new Vector3d(worldDirection));
        return body.getMassTracker().getInverseNormalMass(localPoint, local);
    }

    protected Vector3d getTorque(final PairData data, final Vector3d torque) {
        // torque only applies in the near field.
        final double near = nearWeight(data.distance());
        // Beyond NEAR_START there is no torque.
        if (near <= 0) return torque.zero();
        final Vector3d towardsPartner = new Vector3d(data.relativePosition()).negate()
                .normalize(data.moment2().length()); // towards the other magnet, with the other magnet's moment magnitude.
        data.moment1().cross(towardsPartner, torque);
        // Reuses the scratch field v for moment2 × moment1.
        torque.add(data.moment2().cross(data.moment1(), this.v));
        return torque.mul(data.torqueScale() * near);
    }

    /**
     * The world space axis of a direction on the magnet: the direction carried through the sub level orientation, if any.
     */
    private static Vector3d worldDirection(final MagneticAugerConnectorBlockEntity magnet, final Direction direction) {
        final Vector3d v = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        final SubLevel subLevel = magnet.getLatestSubLevel();
        if (subLevel != null) {
            subLevel.logicalPose().orientation().transform(v);
        }
        return v;
    }

    public double getDampingRatio() {
        return 0.8;
    }

    public double getAccelerationLimit() {
        return MAGNET_LINEAR_ACCELERATION_LIMIT;
    }

    public double getAngularAccelerationLimit() {
        return MAGNET_ANGULAR_ACCELERATION_LIMIT;
    }
}
