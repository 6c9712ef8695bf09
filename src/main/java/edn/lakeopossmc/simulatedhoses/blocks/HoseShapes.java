/*
 * Precomputes the outline and sub-level collider shapes of the hose blocks for every facing and
 * axis flag, so a block's shape lookup is one array read. Each Table takes a shape built facing UP
 * and, in its constructor, turns it once per (facing, alongFirst) pair. sideOf picks the side each
 * pair turns the WEST feature toward, and turned and turn rotate every box of the shape about the
 * block centre. All tables are filled when the class loads and never change after.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Outline and collider shapes of the hose blocks that carry FACING and AXIS_ALONG_FIRST_COORDINATE.
 * Each shape is built facing UP with its side feature toward WEST, which is the side that
 * (UP, alongFirst = true) selects, and is turned to all twelve key pairs up front.
 */
public final class HoseShapes {

    // Winch: drum, pipe stub toward WEST, shaft collar toward EAST, and the grabber on top. The pipe
    // and shaft stubs are the same size, so FLIPPED, which swaps them, does not change the outline.
    static final Table WINCH = new Table(Shapes.or(
        Block.box(2, 0, 2, 14, 12, 14),    // drum housing
        Block.box(0, 3, 4, 2, 11, 12),     // pipe stub
        Block.box(14, 3, 4, 16, 11, 12),   // shaft collar
        Block.box(5, 12, 5, 11, 16, 11)    // grabber
    ));

    // Sub-level collider of the winch: the mounting plate at the back only.
    static final Table THIN_COLLIDER = new Table(Block.box(2, 0, 2, 14, 4, 14));

    // Plain connector: base flange with the body on it. The body has no side feature, so both axis
    // flags give the same outline.
    static final Table CONNECTOR = new Table(Shapes.or(
        Block.box(3, 0, 3, 13, 2, 13),     // flange
        Block.box(4, 2, 4, 12, 8, 12)      // body
    ));

    // Sub-level collider of the connector: the flange only.
    static final Table CONNECTOR_COLLIDER = new Table(Block.box(3, 0, 3, 13, 2, 13));

    // Magnetic connector: a wide, low magnet body on the flange, with the red slot on the WEST side.
    static final Table MAGNETIC_CONNECTOR = new Table(Shapes.or(
        Block.box(3, 0, 3, 13, 2, 13),     // flange
        Block.box(2, 2, 2, 14, 7, 14),     // magnet body
        Block.box(1, 2, 6, 2, 7, 10),      // red slot
        Block.box(4, 7, 4, 12, 9, 12)      // hose neck
    ));

    // Sub-level collider of the magnetic connector: flange and magnet body.
    static final Table MAGNETIC_COLLIDER = new Table(Shapes.or(
        Block.box(3, 0, 3, 13, 2, 13),
        Block.box(2, 2, 2, 14, 7, 14)
    ));

    /**
     * Holds only static tables and helpers; never instantiated.
     */
    private HoseShapes() {}

    /**
     * The side perpendicular to {@code facing} that the axis flag selects. This is the winch's
     * unflipped pipe and the magnetic connector's red slot.
     */
    static Direction sideOf(final Direction facing, final boolean alongFirst) {
        // Every result is perpendicular to its facing, which turned relies on: a parallel pair
        // would make the cross product, and so the z axis, zero. (UP, true) gives WEST, so that
        // entry of each table is the shape as built.
        return switch (facing) {
            case DOWN, UP -> alongFirst ? Direction.WEST : Direction.NORTH;
            case NORTH -> alongFirst ? Direction.EAST : Direction.UP;
            case SOUTH -> alongFirst ? Direction.WEST : Direction.UP;
            case EAST -> alongFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alongFirst ? Direction.UP : Direction.NORTH;
        };
    }

    /** One shape, precomputed for every (FACING, AXIS_ALONG_FIRST_COORDINATE) pair. */
    static final class Table {
        // Indexed by facing.ordinal() * 2 + (alongFirst ? 1 : 0).
        private final VoxelShape[] shapes = new VoxelShape[12];

        /**
         * Direction.values() gives six facings and each has two flags, so all twelve slots are
         * filled.
         */
        Table(final VoxelShape up) {
            for (final Direction facing : Direction.values()) {
                for (final boolean alongFirst : new boolean[]{false, true}) {
                    // Example: (NORTH, true) has side EAST, so the winch's pipe stub, built on the
                    // WEST face, ends up on the EAST face.
                    shapes[index(facing, alongFirst)] = turned(up, facing, sideOf(facing, alongFirst));
                }
            }
        }

        VoxelShape get(final Direction facing, final boolean alongFirst) {
            return shapes[index(facing, alongFirst)];
        }

        /**
         * Direction ordinals run from 0 to 5, so the index spans 0 to 11. For example, NORTH
         * (ordinal 2) with alongFirst true gives 2 * 2 + 1 = 5.
         */
        private static int index(final Direction facing, final boolean alongFirst) {
            return facing.ordinal() * 2 + (alongFirst ? 1 : 0);
        }

        /**
         * Turns a shape built facing UP with its feature toward WEST so that UP goes to
         * {@code facing} and WEST to {@code side}. The turn sends +Y to facing, +X to the
         * opposite of side, and +Z to their cross product, so it is a proper rotation and
         * never a mirror.
         */
        private static VoxelShape turned(final VoxelShape up, final Direction facing, final Direction side) {
            // The feature sits at -X in the built shape, so +X must go to the side opposite the
            // feature's target.
            final Direction east = side.getOpposite();
            // The three arrays are the images of +X, +Y and +Z, each one unit step along a single
            // world axis.
            final int[] x = {east.getStepX(), east.getStepY(), east.getStepZ()};
            final int[] y = {facing.getStepX(), facing.getStepY(), facing.getStepZ()};
            // Example: facing UP, side WEST gives x = +X, y = +Y and z = +Z, the identity.
            final int[] z = {x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2], x[0] * y[1] - x[1] * y[0]};

            // Each box is turned on its own, and the turned boxes are unioned back into one shape.
            VoxelShape result = Shapes.empty();
            for (final AABB box : up.toAabbs()) {
                // A quarter-turn rotation keeps boxes axis-aligned, so the turned min and max
                // corners, re-sorted per axis, bound the turned box exactly.
                final double[] a = turn(box.minX, box.minY, box.minZ, x, y, z);
                // Trace (NORTH, EAST): x = (-1,0,0), y = (0,0,-1), z = (0,-1,0). The pipe stub's
                // min corner (0, 3/16, 4/16) goes to (1, 12/16, 13/16) and its max corner to
                // (14/16, 4/16, 5/16). The box therefore spans x from 14/16 to 1, on the EAST
                // face.
                final double[] b = turn(box.maxX, box.maxY, box.maxZ, x, y, z);
                // The turned corners can come out swapped on any axis, so min and max are taken
                // per axis before building the box.
                result = Shapes.or(result, Shapes.box(
                    Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])));
            }
            return result;
        }

        // Turns a point about the block centre: p.x along x, p.y along y, p.z along z.
        private static double[] turn(final double px, final double py, final double pz, final int[] x, final int[] y, final int[] z) {
            // Coordinates are in block units (Block.box divides by 16). Moving to the centre first
            // keeps the turned point inside the 0..1 cell.
            final double dx = px - 0.5, dy = py - 0.5, dz = pz - 0.5;
            return new double[]{
                0.5 + dx * x[0] + dy * y[0] + dz * z[0],
                0.5 + dx * x[1] + dy * y[1] + dz * z[1],
                0.5 + dx * x[2] + dy * y[2] + dz * z[2]
            };
        }
    }
}
