// Stand-in for Sable's mass tracker: mass, centre of mass and inertia of a sub-level's blocks (unit cubes of mass 1, centred where the block says).
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.api.block.BlockSubLevelCustomCenterOfMass;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker {
    public static final double BLOCK_MASS = 1.0;

    private final SubLevel subLevel;

    public MassTracker(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public double getMass() {
        return this.subLevel.getBlocks().size() * BLOCK_MASS;
    }

    public Vector3d getCenterOfMass(Vector3d dest) {
        dest.zero();
        int count = this.subLevel.getBlocks().size();
        if (count == 0) return dest;
        for (BlockPos pos : this.subLevel.getBlocks()) dest.add(this.blockCenter(pos));
        return dest.div(count);
    }

    /** A block's centre of mass in plot coordinates: its own, if the block names one, else the middle. */
    private Vector3d blockCenter(BlockPos pos) {
        BlockState state = this.subLevel.getLevel().getBlockState(pos);
        Vector3d center = state.getBlock() instanceof BlockSubLevelCustomCenterOfMass custom
                ? new Vector3d(custom.getCenterOfMass(this.subLevel.getLevel(), state)) : new Vector3d(0.5, 0.5, 0.5);
        return center.add(pos.getX(), pos.getY(), pos.getZ());
    }

    /** 1/m + (r x n) . I^-1 (r x n): the inverse mass felt by an impulse along the local normal at the local point. */
    public double getInverseNormalMass(Vector3dc localPoint, Vector3dc localNormal) {
        double mass = this.getMass();
        if (mass <= 0) return 0;
        Vector3d com = this.getCenterOfMass(new Vector3d());
        double xx = 0, yy = 0, zz = 0, xy = 0, xz = 0, yz = 0;
        for (BlockPos pos : this.subLevel.getBlocks()) {
            Vector3d d = this.blockCenter(pos).sub(com);
            double dx = d.x, dy = d.y, dz = d.z;
            double cube = BLOCK_MASS / 6.0;
            xx += cube + BLOCK_MASS * (dy * dy + dz * dz);
            yy += cube + BLOCK_MASS * (dx * dx + dz * dz);
            zz += cube + BLOCK_MASS * (dx * dx + dy * dy);
            xy -= BLOCK_MASS * dx * dy;
            xz -= BLOCK_MASS * dx * dz;
            yz -= BLOCK_MASS * dy * dz;
        }
        Matrix3d inverseInertia = new Matrix3d(xx, xy, xz, xy, yy, yz, xz, yz, zz).invert();
        Vector3d arm = new Vector3d(localPoint).sub(com).cross(localNormal);
        Vector3d turned = inverseInertia.transform(new Vector3d(arm));
        return 1.0 / mass + arm.dot(turned);
    }
}
