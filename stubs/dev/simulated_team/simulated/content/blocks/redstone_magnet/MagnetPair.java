// Stand-in for Simulated's MagnetPair: two magnets' world moments and offset give a force and torque each step.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public abstract class MagnetPair<T extends SmartBlockEntity & SimMagnet> {

    /** One step's view of the pair: world moments, the offset from magnet 2 to magnet 1, and the distance scales. */
    public record PairData(SimMagnet magnet1, SimMagnet magnet2, Vector3dc magnet1Pos, Vector3dc magnet2Pos,
                           @Nullable ServerSubLevel body1, @Nullable ServerSubLevel body2, Vector3d moment1, Vector3d moment2,
                           Vector3d relativePosition, double distance, double forceScale, double torqueScale) {
    }

    protected final Level level;
    protected final BlockPos blockPos1;
    protected final BlockPos blockPos2;
    private boolean removed;

    public MagnetPair(Level level, BlockPos pos1, BlockPos pos2) {
        this.level = level;
        this.blockPos1 = pos1;
        this.blockPos2 = pos2;
    }

    public boolean joins(BlockPos a, BlockPos b) {
        return this.blockPos1.equals(a) && this.blockPos2.equals(b) || this.blockPos1.equals(b) && this.blockPos2.equals(a);
    }

    public boolean isRemoved() {
        return this.removed;
    }

    /** Game tick: the pair lives on while both magnets are there, active and within reach. */
    public void tick() {
        if (this.computeData() == null) this.removed = true;
    }

    protected abstract double forceDistanceScale(double distance, T magnet1, T magnet2);

    protected abstract double torqueDistanceScale(double distance, T magnet1, T magnet2);

    protected boolean canConnect(Vector3d relativePosition, Vector3d toMagnet1, Vector3d toMagnet2) {
        return true;
    }

    /** Force on magnet 1 (magnet 2 gets the opposite). */
    protected abstract Vector3d getForce(PairData data, Vector3d force);

    /** Torque on magnet 1 (magnet 2 gets the opposite). */
    protected abstract Vector3d getTorque(PairData data, Vector3d torque);

    protected Vector3d getSymmetricTorque(PairData data, Vector3d torque) {
        return torque.zero();
    }

    public double getAccelerationLimit() {
        return Double.MAX_VALUE;
    }

    public double getAngularAccelerationLimit() {
        return Double.MAX_VALUE;
    }

    /** World position of magnet 1 minus that of magnet 2, each taken through its sub-level's pose. */
    public static <M extends SimMagnet> Vector3d getRelativePosition(M magnet1, M magnet2, Vec3 plotPos1, Vec3 plotPos2, Vector3d dest) {
        Vector3d world1 = toWorld(magnet1, plotPos1);
        Vector3d world2 = toWorld(magnet2, plotPos2);
        return dest.set(world1).sub(world2);
    }

    private static Vector3d toWorld(SimMagnet magnet, Vec3 plotPos) {
        Vector3d world = new Vector3d(plotPos.x, plotPos.y, plotPos.z);
        SubLevel subLevel = magnet.getLatestSubLevel();
        return subLevel != null ? subLevel.logicalPose().transformPosition(world) : world;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    protected PairData computeData() {
        if (!this.level.isLoaded(this.blockPos1) || !this.level.isLoaded(this.blockPos2)) return null;
        if (!(this.level.getBlockEntity(this.blockPos1) instanceof SimMagnet first)
                || !(this.level.getBlockEntity(this.blockPos2) instanceof SimMagnet second)) return null;
        if (!first.magnetActive() || !second.magnetActive()) return null;
        T magnet1 = (T) first;
        T magnet2 = (T) second;
        Vec3 plot1 = magnet1.getMagnetPosition();
        Vec3 plot2 = magnet2.getMagnetPosition();
        Vector3d relative = getRelativePosition(magnet1, magnet2, plot1, plot2, new Vector3d());
        double distance = relative.length();
        Vector3d toMagnet1 = distance > 0 ? new Vector3d(relative).div(distance) : new Vector3d();
        Vector3d toMagnet2 = new Vector3d(toMagnet1).negate();
        if (!this.canConnect(relative, toMagnet1, toMagnet2)) return null;
        SubLevel sub1 = magnet1.getLatestSubLevel();
        SubLevel sub2 = magnet2.getLatestSubLevel();
        Vector3d moment1 = magnet1.setMagneticMoment(new Vector3d());
        Vector3d moment2 = magnet2.setMagneticMoment(new Vector3d());
        if (sub1 != null) sub1.logicalPose().orientation().transform(moment1);
        if (sub2 != null) sub2.logicalPose().orientation().transform(moment2);
        return new PairData(magnet1, magnet2, new Vector3d(plot1.x, plot1.y, plot1.z), new Vector3d(plot2.x, plot2.y, plot2.z),
                sub1 instanceof ServerSubLevel s1 ? s1 : null, sub2 instanceof ServerSubLevel s2 ? s2 : null,
                moment1, moment2, relative, distance,
                this.forceDistanceScale(distance, magnet1, magnet2), this.torqueDistanceScale(distance, magnet1, magnet2));
    }

    /** Physics step: equal and opposite force and torque, capped by the acceleration limits, as impulses on the bodies. */
    public void applyForces(double timeStep) {
        if (!(this.level instanceof ServerLevel serverLevel)) return;
        PairData data = this.computeData();
        if (data == null) return;
        Vector3d force = this.getForce(data, new Vector3d());
        Vector3d torque = this.getTorque(data, new Vector3d()).add(this.getSymmetricTorque(data, new Vector3d()));
        PhysicsPipeline pipeline = SubLevelContainer.getContainer(serverLevel).physicsSystem().getPipeline();
        this.push(pipeline, data.body1(), force, torque, timeStep);
        this.push(pipeline, data.body2(), force.negate(new Vector3d()), torque.negate(new Vector3d()), timeStep);
    }

    private void push(PhysicsPipeline pipeline, @Nullable ServerSubLevel body, Vector3d force, Vector3d torque, double timeStep) {
        if (body == null) return;
        double mass = body.getMassTracker().getMass();
        cap(force, this.getAccelerationLimit() * mass);
        cap(torque, this.getAngularAccelerationLimit() * mass);
        pipeline.applyLinearAndAngularImpulse(body, force.mul(timeStep), torque.mul(timeStep));
    }

    private static void cap(Vector3d v, double max) {
        double length = v.length();
        if (length > max && length > 0) v.mul(max / length);
    }
}
