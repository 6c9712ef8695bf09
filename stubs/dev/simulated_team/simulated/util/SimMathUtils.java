// Stand-in for Simulated's math helpers: snapping an orientation to the nearest block-grid rotation.
package dev.simulated_team.simulated.util;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public final class SimMathUtils {
    /** Sets of grid rotations to snap to. */
    public enum GridQuats {
        /** The 24 rotations that map the block grid onto itself. */
        ALL(gridRotations());

        private final List<Quaterniondc> rotations;

        GridQuats(List<Quaterniondc> rotations) {
            this.rotations = rotations;
        }

        public List<Quaterniondc> rotations() {
            return this.rotations;
        }
    }

    private SimMathUtils() {
    }

    /** The grid rotation nearest to q (largest |q . g|), written into dest with q's sign. */
    public static Quaterniond clampQuaternionToGrid(Quaterniondc q, GridQuats grid, Quaterniond dest) {
        Quaterniondc best = null;
        double bestDot = -1;
        for (Quaterniondc g : grid.rotations()) {
            double dot = Math.abs(q.x() * g.x() + q.y() * g.y() + q.z() * g.z() + q.w() * g.w());
            if (dot > bestDot) {
                bestDot = dot;
                best = g;
            }
        }
        double sign = q.x() * best.x() + q.y() * best.y() + q.z() * best.z() + q.w() * best.w() < 0 ? -1 : 1;
        return dest.set(best.x() * sign, best.y() * sign, best.z() * sign, best.w() * sign);
    }

    private static List<Quaterniondc> gridRotations() {
        List<Quaterniondc> rotations = new ArrayList<>();
        int[][] permutations = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        for (int[] p : permutations) {
            for (int signs = 0; signs < 8; signs++) {
                double[] m = new double[9];
                for (int column = 0; column < 3; column++) {
                    m[column * 3 + p[column]] = (signs >> column & 1) == 0 ? 1 : -1;
                }
                Matrix3d matrix = new Matrix3d(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]);
                if (matrix.determinant() > 0) rotations.add(new Quaterniond().setFromNormalized(matrix));
            }
        }
        return List.copyOf(rotations);
    }
}
