// Stand-in for catnip's VoxelShaper: one shape, built facing one direction, turned to every direction.
package net.createmod.catnip.math;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VoxelShaper {

    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public VoxelShape get(Direction direction) {
        return shapes.get(direction);
    }

    public static VoxelShaper forDirectional(VoxelShape shape, Direction facing) {
        VoxelShaper shaper = new VoxelShaper();
        for (Direction direction : Direction.values()) shaper.shapes.put(direction, rotated(shape, facing, direction));
        return shaper;
    }

    /** The shape (in a unit block) turned so that what faced from now faces to. */
    private static VoxelShape rotated(VoxelShape shape, Direction from, Direction to) {
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            double[] a = turn(box.minX, box.minY, box.minZ, from, to);
            double[] b = turn(box.maxX, box.maxY, box.maxZ, from, to);
            result = Shapes.or(result, Shapes.box(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])));
        }
        return result;
    }

    /** Maps a point about the block centre: the unit vector of from goes to the unit vector of to. */
    private static double[] turn(double x, double y, double z, Direction from, Direction to) {
        double[] p = {x - .5, y - .5, z - .5};
        double[] f = {from.getStepX(), from.getStepY(), from.getStepZ()};
        double[] t = {to.getStepX(), to.getStepY(), to.getStepZ()};
        double[] out;
        if (from == to) out = p;
        else if (from == to.getOpposite()) {
            // half turn about an axis perpendicular to from
            int keep = from.getAxis() == Direction.Axis.Y ? 0 : 1;
            out = new double[]{-p[0], -p[1], -p[2]};
            out[keep] = p[keep];
        } else {
            // quarter turn about axis = f x t, which maps f to t
            double[] k = {f[1] * t[2] - f[2] * t[1], f[2] * t[0] - f[0] * t[2], f[0] * t[1] - f[1] * t[0]};
            double dot = k[0] * p[0] + k[1] * p[1] + k[2] * p[2];
            double[] cross = {k[1] * p[2] - k[2] * p[1], k[2] * p[0] - k[0] * p[2], k[0] * p[1] - k[1] * p[0]};
            out = new double[]{cross[0] + k[0] * dot, cross[1] + k[1] * dot, cross[2] + k[2] * dot};
        }
        return new double[]{out[0] + .5, out[1] + .5, out[2] + .5};
    }
}
