/*
 * Drives two magnetic hose connectors through the MagnetPair base and couples them when they meet.
 * Each tick the base tick runs first, then, while MAGNETIC_LOCK holds, tryCouple checks power,
 * coupled state, polarity, tip distance and facing before calling couple on both block entities.
 * getForce blends a dipole-style term, weighted by nearWeight and by how opposed the two moments
 * are, with a spring along the relative position plus velocity damping that take over as the near
 * weight falls. The torque methods act only in the near field. The scratch and velocity vectors
 * are instance buffers shared between calls, so their contents are overwritten on the next call.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetPair;

import edn.lakeopossmc.simulatedhoses.blocks.MagneticHoseConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * 磁铁软管连接器的磁铁对。在 {@link MagnetPair} 之上：近场使用偶极力与对齐力矩，远场逐渐换成指向对方尖端的弹簧加阻尼；
 * 尖端足够近且朝向对齐时自动 {@link MagneticHoseConnectorBlockEntity#couple 耦合}。
 */
public class MagneticHosePair extends MagnetPair<MagneticHoseConnectorBlockEntity> {

    public static final double MAGNET_STRENGTH = 1000.0;

    /** 影响范围：相对距离超过它就不建立连接。 */
    public static final double MAGNET_RANGE = 10.0;

    public static final double MAGNET_LINEAR_ACCELERATION_LIMIT = 500.0;
    public static final double MAGNET_ANGULAR_ACCELERATION_LIMIT = 50.0;

    /** 自动耦合：尖端距离小于 COUPLING_DISTANCE，且朝向偏差在 COUPLING_ANGLE 度以内。 */
    public static final double COUPLING_DISTANCE = 0.5;
    /**
     * tryCouple turns this into a cosine of about 0.940, so base directions need a dot product
     * below -0.940 and red slot directions one above 0.940.
     */
    public static final double COUPLING_ANGLE = 20.0;

    /** 开启时每 tick 尝试自动耦合。 */
    public static final boolean MAGNETIC_LOCK = true;

    /** 近场权重：距离不超过 {@link #NEAR_FULL} 时为满，达到 {@link #NEAR_START} 时为零，中间平滑过渡。 */
    private static final double NEAR_FULL = 1.5;
    /**
     * For example, at distance 2.25 nearWeight gets t = (3.0 - 2.25) / 1.5 = 0.5, which the
     * smoothstep leaves at 0.5.
     */
    private static final double NEAR_START = 3.0;

    /** 阻尼比（远场阻尼使用）。 */
    public double getDampingRatio() {
        return 0.8;
    }

    public double getAccelerationLimit() {
        return MAGNET_LINEAR_ACCELERATION_LIMIT;
    }

    public double getAngularAccelerationLimit() {
        return MAGNET_ANGULAR_ACCELERATION_LIMIT;
    }

    /**
     * Shared by getTorque and getSymmetricTorque; in getSymmetricTorque it holds halfDiff, so a
     * caller must not keep a reference to it across calls.
     */
    private final Vector3d scratch = new Vector3d();
    /**
     * Filled by Sable.HELPER.getVelocity in addFarDamping; velocity1 is then changed in place by
     * sub into the relative velocity.
     */
    private final Vector3d velocity1 = new Vector3d();
    private final Vector3d velocity2 = new Vector3d();

    public MagneticHosePair(final Level level, final BlockPos pos1, final BlockPos pos2) {
        super(level, pos1, pos2);
    }

    /** 两块连接器尖端之间的相对位置。 */
    public static Vector3d getRelativeTipPosition(final MagneticHoseConnectorBlockEntity magnet1, final MagneticHoseConnectorBlockEntity magnet2,
                                                  final Vector3d dest) {
        final Vec3 plotPos1 = magnet1.getTipPosition();
        final Vec3 plotPos2 = magnet2.getTipPosition();
        // Uses tip positions instead of block positions, so the coupling test measures the gap
        // from tip to tip.
        return getRelativePosition(magnet1, magnet2, plotPos1, plotPos2, dest);
    }

    @Override
    public void tick() {
        super.tick();
        // Coupling is attempted on every tick after the base tick, as long as the constant stays
        // true.
        if (MAGNETIC_LOCK) this.tryCouple();
    }

    /** 双方通电、均未耦合且极性相反时：尖端够近、底面相对、红槽同向就耦合。 */
    private void tryCouple() {
        // Either position may no longer hold a connector, for example after the block is broken;
        // the method then returns without coupling.
        if (!(this.level.getBlockEntity(this.blockPos1) instanceof MagneticHoseConnectorBlockEntity magnet1)) return;
        if (!(this.level.getBlockEntity(this.blockPos2) instanceof MagneticHoseConnectorBlockEntity magnet2)) return;
        if (!magnet1.isPowered() || !magnet2.isPowered() || magnet1.isCoupled() || magnet2.isCoupled()) return;
        if (!magnet1.hasOppositePolarity(magnet2)) return;

        final Vector3d relPos = getRelativeTipPosition(magnet1, magnet2, new Vector3d());
        // The squared tip distance must not exceed twice the square of the smaller closest pair
        // distance, so the distance is at most √2 times it; with a closest distance of 0.4 the
        // limit is about 0.566.
        if (relPos.lengthSquared() > sq(Math.min(magnet1.getClosestPairDistance(), magnet2.getClosestPairDistance())) * 2.0) return;

        final double minDot = Math.cos(Math.toRadians(COUPLING_ANGLE));

        // All three hold together: tips closer than 0.5, base faces pointing opposite ways, and
        // red slots pointing the same way.
        if (relPos.lengthSquared() < sq(COUPLING_DISTANCE) &&
            worldDirection(magnet1, magnet1.getBaseDirection()).dot(worldDirection(magnet2, magnet2.getBaseDirection())) < -minDot && // 底面方向相反
            worldDirection(magnet1, magnet1.getRedSlotDirection()).dot(worldDirection(magnet2, magnet2.getRedSlotDirection())) > minDot) { // 红槽方向一致
                MagneticHoseConnectorBlockEntity.couple(magnet1, magnet2);
        }
    }

    @Override
    protected double forceDistanceScale(final double distance, final MagneticHoseConnectorBlockEntity magnet1, final MagneticHoseConnectorBlockEntity magnet2) {
        final double scale = preventPairFightingScale(distance, magnet1, magnet2);
        // Falls off as dist^-1.5 beyond 0.25 blocks: at distance 3.25, dist = 4, 4^1.5 = 8, so the
        // scale is 0.5 × scale; within 0.25 it stays at 4 × scale.
        final double dist = 1 + Math.max(0, distance - 0.25);
        return 4.0 * scale / (dist * Math.sqrt(dist));
    }

    @Override
    protected double torqueDistanceScale(final double distance, final MagneticHoseConnectorBlockEntity magnet1, final MagneticHoseConnectorBlockEntity magnet2) {
        final double scale = preventPairFightingScale(distance, magnet1, magnet2);
        // Falls off as the inverse square beyond 0.5 blocks: at distance 2.5, dist = 3, giving
        // scale / 9.
        final double dist = 1 + Math.max(0, distance - 0.5);
        return scale / (dist * dist);
    }

    /** 任一方有明显更近的配对时，按距离比的平方削弱本对的作用，避免多对互相争抢。 */
    protected double preventPairFightingScale(final double distance, final MagneticHoseConnectorBlockEntity magnet1, final MagneticHoseConnectorBlockEntity magnet2) {
        final double shortestDistance = Math.min(magnet1.getClosestPairDistance(), magnet2.getClosestPairDistance());
        // Example: closest 2, distance 4; since 2 < 3.6 the result is (2/4)² ≈ 0.25. The 1e-5
        // keeps the division finite.
        if (shortestDistance < distance * 0.9) {
            final double shortScale = shortestDistance / (distance + 1.0e-5);
            return shortScale * shortScale;
        }
        return 1.0;
    }

    protected boolean canConnect(final Vector3d relativePosition, final Vector3d toMagnet1, final Vector3d toMagnet2) {
        // Only the separation matters here: squared length below 100 means the pair is within 10
        // blocks.
        return relativePosition.lengthSquared() < sq(MAGNET_RANGE);
    }

    /** 距离权重：不超过 1.5 时为 1，达到 3 时为 0，中间平滑淡出。 */
    private static double nearWeight(final double distance) {
        final double t = Mth.clamp((NEAR_START - distance) / (NEAR_START - NEAR_FULL), 0.0, 1.0);
        // Smoothstep 3t² − 2t³, whose slope is zero at both ends, so the blend between near and
        // far has no kink.
        return t * t * (3.0 - 2.0 * t);
    }

    /** 力：近场为偶极力（按朝向是否相对加权），远场逐渐换成指向对方尖端的弹簧并加阻尼。 */
    protected Vector3d getForce(final PairData data, final Vector3d force) {
        final double momentProduct = data.moment1().length() * data.moment2().length();
        // facing is minus the cosine of the angle between the moments, clamped to [0, 1]: it is 1
        // when the moments are antiparallel, 0 when they are perpendicular or aligned, and 0 when
        // either moment is zero.
        final double facing = momentProduct > 0.0 ? Mth.clamp(-data.moment1().dot(data.moment2()) / momentProduct, 0.0, 1.0) : 0.0;
        final double near = nearWeight(data.distance()) * facing;
        // The next four steps sum terms in m2(m1·r), m1(m2·r), r(m1·m2) and r(m1·r)(m2·r)/|r|²,
        // with 1e-12 guarding against r = 0.
        force.set(data.moment2()).mul(-0.5 * data.moment1().dot(data.relativePosition()));
        force.fma(-0.5 * data.moment2().dot(data.relativePosition()), data.moment1());
        force.fma(data.moment1().dot(data.moment2()), data.relativePosition());
        force.fma(3.0 * (data.moment1().dot(data.relativePosition()) * data.moment2().dot(data.relativePosition())) / (data.relativePosition().lengthSquared() + 1e-12), data.relativePosition());
        // With near at 0, beyond 3 blocks or with non-opposed moments, the whole dipole term
        // vanishes and only the far spring remains.
        force.mul(data.forceScale() / 3.0 * near);
        final double far = 1.0 - near;
        if (far > 0.0) {
            // Stiffness k = |m1||m2| × forceScale / 3, and the spring pushes opposite to
            // relativePosition in proportion to far.
            final double stiffness = momentProduct * data.forceScale() * 0.3333333333333333;
            force.fma(-stiffness * far, data.relativePosition());
            this.addFarDamping(data, stiffness, far, force);
        }
        return force;
    }

    /** 沿相对速度方向的阻尼：按两侧的有效质量取临界阻尼的 getDampingRatio 倍。 */
    private void addFarDamping(final PairData data, final double stiffness, final double blend, final Vector3d force) {
        Sable.HELPER.getVelocity(this.level, data.magnet1Pos(), this.velocity1);
        Sable.HELPER.getVelocity(this.level, data.magnet2Pos(), this.velocity2);
        // relVel aliases velocity1, which sub changes in place.
        final Vector3d relVel = this.velocity1.sub(this.velocity2);
        // Below a speed of 1e-5 the normalize would be unstable, so no damping is added.
        if (relVel.lengthSquared() < 1.0e-10) return;
        final Vector3d axis = new Vector3d(relVel).normalize();
        // A null body contributes zero inverse mass; if both are null the sum is zero and damping
        // is skipped.
        final double invMassSum = inverseNormalMass(data.body1(), data.magnet1Pos(), axis) + inverseNormalMass(data.body2(), data.magnet2Pos(), axis);
        if (invMassSum <= 0.0) return;
        // c = 2ζ√(k × m_eff) with m_eff = 1 / invMassSum; for k = 4, invMassSum = 1 and ζ = 0.8, c
        // = 3.2.
        final double damping = 2.0 * this.getDampingRatio() * Math.sqrt(stiffness / invMassSum);
        force.fma(-damping * blend, relVel);
    }

    private static double inverseNormalMass(@Nullable final ServerSubLevel body, final Vector3dc pos, final Vector3dc worldAxis) {
        if (body == null) return 0.0;
        // The mass tracker takes its axis in the body's local frame, so the world axis is rotated
        // back by the inverse orientation.
        final Vector3d local = body.logicalPose().orientation().transformInverse(new Vector3d(worldAxis));
        return body.getMassTracker().getInverseNormalMass(pos, local);
    }

    /** 近场对齐力矩。 */
    protected Vector3d getTorque(final PairData data, final Vector3d torque) {
        final double near = nearWeight(data.distance());
        if (near <= 0.0) return torque.zero();
        // Points opposite relativePosition, with length |m2|, so m1 × towardsPartner turns m1
        // toward the line between the tips.
        final Vector3d towardsPartner = new Vector3d(data.relativePosition()).negate().normalize(data.moment2().length());
        data.moment1().cross(towardsPartner, torque);
        torque.add(data.moment2().cross(data.moment1(), this.scratch));
        return torque.mul(data.torqueScale() * near);
    }

    /** 对称力矩：让两侧红槽方向对齐的扭转，投影到半差磁矩方向上。 */
    protected Vector3d getSymmetricTorque(final PairData data, final Vector3d torque) {
        final double near = nearWeight(data.distance());
        if (near <= 0.0) return torque.zero();
        final MagneticHoseConnectorBlockEntity magnet1 = (MagneticHoseConnectorBlockEntity) data.magnet1();
        final MagneticHoseConnectorBlockEntity magnet2 = (MagneticHoseConnectorBlockEntity) data.magnet2();
        final Vector3d r1 = worldDirection(magnet1, magnet1.getRedSlotDirection());
        final Vector3d r2 = worldDirection(magnet2, magnet2.getRedSlotDirection());

        final Vector3d halfDiff = this.scratch.set(data.moment1()).sub(data.moment2()).div(2.0);
        r1.cross(r2, torque);
        // A dot product below -0.999 means about 177° or more; the cross product is then near zero
        // with an unreliable direction.
        if (r1.dot(r2) < -0.999) {
            // 红槽几乎反向时叉积退化，改用半差磁矩方向
            torque.set(halfDiff).normalize();
        }
        // Projects the torque onto halfDiff and writes the result into torque; because halfDiff is
        // not normalized, the magnitude scales with |halfDiff|².
        halfDiff.mul(halfDiff.dot(torque), torque);
        return torque.mul(data.torqueScale() * near);
    }

    /** 把方块朝向转换到世界坐标（考虑所在子关卡的朝向）。 */
    private static Vector3d worldDirection(final MagneticHoseConnectorBlockEntity magnet, final Direction direction) {
        final Vector3d world = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        final SubLevel subLevel = magnet.getLatestSubLevel();
        // Without a sub-level the block direction is already in world coordinates.
        if (subLevel != null) subLevel.logicalPose().orientation().transform(world);
        return world;
    }

    private static double sq(final double value) {
        return value * value;
    }

}
