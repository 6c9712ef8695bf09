/*
 * Lays out a chain of rigid segments joined by flexible knots between two endpoints that each have
 * a facing direction. It stores the result as seven doubles per segment: centre x, y, z, then an
 * orientation quaternion x, y, z, w. fit, fitExactly and layOut settle a segment count and call
 * best, which tries bulge directions one after another. Each try runs solve: it seeds joints from
 * a Hermite curve, re-chains them from each end in turn under a bend limit while pushing close
 * segments apart, pins the far end, and lets measure score the joints. position, orientation and
 * segmentEnd read the pose array back.
 */
package edn.lakeopossmc.simulatedhoses.auger;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class FlexibleAugerShape {

    public static final double SEGMENT_LENGTH = 1.0;
    public static final double SEGMENT_HALF_LENGTH = SEGMENT_LENGTH * 0.5;
    public static final double SEGMENT_HALF_WIDTH = SEGMENT_LENGTH * 0.25;
    public static final double KNOT_LENGTH = SEGMENT_LENGTH * 0.375;
    /**
     * Neighbouring joints sit one segment plus one knot apart, 1.0 + 0.375 = 1.375.
     */
    public static final double PITCH = SEGMENT_LENGTH + KNOT_LENGTH;
    /**
     * END_REACH is 0.375, and length() adds it once at each end.
     */
    public static final double END_REACH = SEGMENT_LENGTH * 0.1875 * 2.0;
    public static final double SLACK = 1.05;

    public static final double KNOT_MAX_STRETCH = 0.25;
    public static final double KNOT_MAX_SQUASH = 0.0625;
    /**
     * Works out to about 1.287 rad (roughly 74°) and is the base for LAYOUT_BEND and ACCEPT_BEND;
     * CORNER_TOUCH_BEND works out to about 0.976 rad.
     */
    public static final double FLAT_TOUCH_BEND = Math.PI - 2.0 * Math.atan(SEGMENT_HALF_LENGTH / KNOT_LENGTH);
    public static final double CORNER_TOUCH_BEND = Math.PI - 2.0 * Math.atan(2.0 * Math.sqrt(2.0) * SEGMENT_HALF_WIDTH / KNOT_LENGTH);

    /**
     * n segments with n−1 knots between them plus both end reaches; length(1) = 1.75 and length(2)
     * = 3.125.
     */
    public static double length(int segments) {
        return 2.0 * END_REACH + segments * SEGMENT_LENGTH + (segments - 1) * KNOT_LENGTH;
    }

    /**
     * Counts up from 1 until length() covers the distance plus 5%: for distance 3 the target is
     * 3.15, length(2) = 3.125 falls short, so 3 is returned. Unlike fewestFor, there is no cap on
     * the count.
     */
    public static int segmentsFor(double distance) {
        int segmentCount = 1;
        while (length(segmentCount) < distance * SLACK) {
            ++segmentCount;
        }
        return segmentCount;
    }

    /**
     * chain clamps each turn to about 1.223 rad while holds() accepts up to about 1.261 rad, so
     * the end correction in solve can add roughly 0.038 rad of bend before an attempt fails.
     */
    private static final double LAYOUT_BEND = FLAT_TOUCH_BEND * 0.95;
    private static final double ACCEPT_BEND = FLAT_TOUCH_BEND * 0.98;
    /**
     * 0.1875 serves three roles: the offset of the chain ends from the endpoints, the allowed link
     * stretch, and the per-knot allowance in fewestFor; the squash limit is 0.046875.
     */
    private static final double KNOT_START_STRETCH = KNOT_LENGTH * 0.5;
    private static final double KNOT_START_SQUASH = KNOT_LENGTH * 0.125;
    /**
     * solve pushes non-adjacent segments apart until they are 0.55 apart, while holds() needs only
     * 0.5.
     */
    private static final double CLEARANCE = SEGMENT_LENGTH * 0.55;

    private static final int ITERATIONS = 200;
    private static final int MAX_SEGMENTS = 96;
    private static final int CURVE_SAMPLES = 128;

    @FunctionalInterface
    public interface Obstruction {
        boolean blocks(Vector3dc point);
    }

    /**
     * best always returns an Attempt, so this yields poses even when no attempt passes; in that
     * case it yields the least bad one.
     */
    public static double[] fit(Vector3dc from, Vector3dc leaveFacing, Vector3dc to, Vector3dc arriveFacing, Obstruction obstruction) {
        return best(from, leaveFacing, to, arriveFacing, fewestFor(from.distance(to)), obstruction).poses;
    }

    /**
     * Example: distance 5 gives 2 + 3·0.5625 = 3.6875 for n = 2, which is too short, and 3 +
     * 4·0.5625 = 5.25 for n = 3, so 3 is returned. The count stops at 96 however far the distance.
     */
    public static int fewestFor(double distance) {
        int segmentCount = 1;
        while (segmentCount < MAX_SEGMENTS) {
            double fewestReach = segmentCount * SEGMENT_LENGTH + (segmentCount + 1) * (KNOT_LENGTH + KNOT_START_STRETCH);
            if (fewestReach >= distance) {
                break;
            }
            ++segmentCount;
        }
        return segmentCount;
    }

    public static double @Nullable [] fitExactly(Vector3dc from, Vector3dc leaveFacing, Vector3dc to, Vector3dc arriveFacing, int segments, Obstruction obstruction) {
        // Rejects counts that cannot reach even with every knot fully stretched: 3 segments reach
        // 3 + 4·0.625 = 5.5, so distance 6 returns null. Counts that pass may still yield poses
        // that fail holds().
        if (segments * SEGMENT_LENGTH + (segments + 1) * (KNOT_LENGTH + KNOT_MAX_STRETCH) < from.distance(to)) {
            return null;
        }
        return best(from, leaveFacing, to, arriveFacing, segments, obstruction).poses;
    }

    public static void layOut(Vector3dc from, Vector3dc leaveFacing, Vector3dc to, Vector3dc arriveFacing, int segments, double[] poses, Obstruction obstruction) {
        // The caller's array must hold at least segments·7 doubles.
        System.arraycopy(best(from, leaveFacing, to, arriveFacing, segments, obstruction).poses, 0, poses, 0, segments * 7);
    }

    /**
     * Holds the outcome of one solve: worst bend in radians, worst link stretch and squash
     * relative to PITCH, and the smallest gap between nearby non-adjacent segments.
     */
    private record Attempt(double[] poses, double bend, double stretch, double squash, double closest, boolean obstructed) {
        /**
         * closest stays Double.MAX_VALUE when measure checks no pair, so chains of fewer than
         * three segments always pass the clearance test.
         */
        boolean holds() {
            return bend <= ACCEPT_BEND
                && stretch <= KNOT_START_STRETCH
                && squash <= KNOT_START_SQUASH
                && closest >= SEGMENT_HALF_LENGTH;
        }

        /**
         * A failing attempt scores 10 plus its weighted excess, while obstruction adds only 5, so
         * a passing but obstructed attempt still beats any failing one. Example: a bend 0.04 over
         * the limit plus stretch 0.2 (0.0125 over, ×16) scores 10.24.
         */
        double badness() {
            double failures = Math.max(0.0, bend - ACCEPT_BEND)
                + 16.0 * (Math.max(0.0, stretch - KNOT_START_STRETCH) + Math.max(0.0, squash - KNOT_START_SQUASH))
                + 4.0 * Math.max(0.0, SEGMENT_HALF_LENGTH - closest);
            return (holds() ? 0.0 : 10.0 + failures) + (obstructed ? 5.0 : 0.0);
        }
    }

    private static Attempt best(Vector3dc from, Vector3dc leaveFacing, Vector3dc to, Vector3dc arriveFacing, int segments, Obstruction obstruction) {
        Vector3d outward = new Vector3d(leaveFacing).normalize();
        // inward is the travel direction into to, so end lies 0.1875 from to along arriveFacing,
        // just as start lies 0.1875 from from along leaveFacing.
        Vector3d inward = new Vector3d(arriveFacing).normalize().negate();
        Vector3d start = new Vector3d(from).fma(KNOT_START_STRETCH, outward);
        Vector3d end = new Vector3d(to).fma(-KNOT_START_STRETCH, inward);
        Vector3d chord = new Vector3d(end).sub(start);
        // If the ends coincide, outward stands in for the chord so the perpendicular candidates
        // stay defined.
        if (chord.lengthSquared() < 1.0e-8) {
            chord.set(outward);
        }
        chord.normalize();

        // Takes the x axis minus its chord component; when the chord runs along x, the z axis is
        // used instead.
        Vector3d side = perpendicular(chord, new Vector3d(1, 0, 0));
        if (side.lengthSquared() < 1.0e-8) {
            side.set(perpendicular(chord, new Vector3d(0, 0, 1)));
        }

        // These are the candidate bulge directions, tried in this order. A candidate that
        // vanishes, such as up and down when the chord is vertical, is skipped.
        Vector3d[] directions = {
            perpendicular(chord, new Vector3d(0, 1, 0)),
            perpendicular(chord, new Vector3d(outward).sub(inward)),
            perpendicular(chord, new Vector3d(0, -1, 0)),
            side,
            new Vector3d(side).negate()
        };

        Attempt chosen = null;
        for (Vector3d interior : directions) {
            if (interior.lengthSquared() < 1.0e-8) {
                continue;
            }
            Attempt tried = solve(start, outward, end, inward, segments, interior.normalize(), obstruction);
            // The strict comparison means ties keep the earlier candidate; the loop ends at the
            // first attempt that holds and is unobstructed.
            if (chosen == null || tried.badness() < chosen.badness()) {
                chosen = tried;
            }
            if (tried.holds() && !tried.obstructed) {
                break;
            }
        }

        // Runs only when every candidate was skipped.
        return chosen != null ? chosen : solve(start, outward, end, inward, segments, side.normalize(), obstruction);
    }

    /**
     * Strips the chord-parallel part from direction in place and returns that same object; chord
     * must be unit length.
     */
    private static Vector3d perpendicular(Vector3dc chord, Vector3d direction) {
        return direction.fma(-direction.dot(chord), chord);
    }

    private static Attempt solve(Vector3dc start, Vector3dc outward, Vector3dc end, Vector3dc inward, int segments, Vector3dc interior, Obstruction obstruction) {
        Vector3d[] joints = startingCurve(start, outward, end, inward, segments, interior);
        int last = segments;
        Vector3d arriveInward = new Vector3d(inward).negate();
        Vector3d aStart = new Vector3d();
        Vector3d aEnd = new Vector3d();
        Vector3d bStart = new Vector3d();
        Vector3d bEnd = new Vector3d();
        Vector3d clearA = new Vector3d();
        Vector3d clearB = new Vector3d();

        // Each pass pins joints[0] with the forward chain and then joints[last] with the backward
        // one, which can move joints[0] off start until the next pass. Repulsion runs on the 100
        // even passes.
        for (int pass = 0; pass < ITERATIONS; ++pass) {
            chain(joints, last, start, outward, true);
            chain(joints, last, end, arriveInward, false);

            if (pass % 2 == 0) {
                for (int i = 0; i < last; ++i) {
                    // Starting at i + 2 skips neighbours, which share a joint and always touch.
                    for (int j = i + 2; j < last; ++j) {
                        if (!farApart(joints, i, j)) {
                            segmentEnds(joints, i, aStart, aEnd);
                            segmentEnds(joints, j, bStart, bEnd);
                            double distance = closest(aStart, aEnd, bStart, bEnd, clearA, clearB);
                            // Each side moves half the shortfall: at distance 0.35, each moves
                            // 0.1, giving a gap near 0.55. Both joints of a segment get the same
                            // push, so the segment shifts without turning.
                            if (distance < CLEARANCE) {
                                Vector3d push = new Vector3d(clearA).sub(clearB);
                                if (push.lengthSquared() < 1.0e-12) {
                                    push.set(interior);
                                }
                                push.normalize((CLEARANCE - distance) * 0.5);
                                joints[i].add(push);
                                joints[i + 1].add(push);
                                joints[j].sub(push);
                                joints[j + 1].sub(push);
                            }
                        }
                    }
                }
            }
        }

        // The shift is spread linearly so joints[0] stays on start and joints[last] lands exactly
        // on end. With last = 4 and a 0.2 gap, joint 1 moves 0.05 and joint 2 moves 0.1, so each
        // link changes by at most 0.05, which measure reports as stretch or squash.
        chain(joints, last, start, outward, true);
        Vector3d correction = new Vector3d(end).sub(joints[last]);
        for (int i = 1; i <= last; ++i) {
            joints[i].fma(i / (double) last, correction);
        }

        return measure(joints, outward, inward, end, last, obstruction);
    }

    /**
     * Rebuilds every joint from the anchor outward, placing each exactly PITCH along its link. A
     * link is turned back when it bends more than LAYOUT_BEND from the one before; the backward
     * run walks from last to 0.
     */
    private static void chain(Vector3d[] joints, int last, Vector3dc anchor, Vector3dc heading, boolean fromStart) {
        Vector3d previous = new Vector3d(heading);
        Vector3d direction = new Vector3d();
        if (fromStart) {
            joints[0].set(anchor);
        } else {
            joints[last].set(anchor);
        }

        for (int i = 0; i < last; ++i) {
            int from = fromStart ? i : last - i;
            int to = fromStart ? i + 1 : last - i - 1;
            direction.set(joints[to]).sub(joints[from]);
            // Coincident joints take the previous heading.
            if (direction.lengthSquared() < 1.0e-18) {
                direction.set(previous);
            }
            direction.normalize();

            // Example: at 1.5 rad the turn is about 0.277 rad, which leaves the link exactly
            // LAYOUT_BEND from the previous one.
            double turn = direction.angle(previous) - LAYOUT_BEND;
            if (turn > 0.0) {
                turnToward(direction, previous, turn);
            }

            joints[to].set(joints[from]).fma(PITCH, direction);
            previous.set(direction);
        }
    }

    private static Vector3d[] startingCurve(Vector3dc start, Vector3dc outward, Vector3dc end, Vector3dc inward, int segments, Vector3dc interior) {
        // The target is the arc length that segments links of exactly PITCH would cover; tangent
        // starts at the chord length or PITCH, whichever is larger.
        double wanted = segments * PITCH;
        double tangent = Math.max(start.distance(end), PITCH);
        double pull = 0.0;

        // A curve that is too short gains a bulge by bisecting pull in [0, wanted]; one that is
        // too long is shortened by bisecting tangent. Each search halves its interval 40 times,
        // and if the target is out of range it ends at an edge of the interval.
        if (curveLength(start, outward, end, inward, tangent, interior, 0.0) < wanted) {
            double nearer = 0.0;
            double farther = wanted;
            for (int i = 0; i < 40; ++i) {
                double middle = (nearer + farther) * 0.5;
                if (curveLength(start, outward, end, inward, tangent, interior, middle) < wanted) {
                    nearer = middle;
                } else {
                    farther = middle;
                }
            }
            pull = (nearer + farther) * 0.5;
        } else {
            double nearer = 0.0;
            double farther = tangent;
            for (int i = 0; i < 40; ++i) {
                double middle = (nearer + farther) * 0.5;
                if (curveLength(start, outward, end, inward, middle, interior, 0.0) < wanted) {
                    nearer = middle;
                } else {
                    farther = middle;
                }
            }
            tangent = (nearer + farther) * 0.5;
        }

        // Builds 129 points and their running polyline length.
        double[] cumulative = new double[CURVE_SAMPLES + 1];
        Vector3d[] samples = new Vector3d[CURVE_SAMPLES + 1];
        for (int i = 0; i <= CURVE_SAMPLES; ++i) {
            samples[i] = curve(start, outward, end, inward, tangent, interior, pull, i / (double) CURVE_SAMPLES, new Vector3d());
            cumulative[i] = i == 0 ? 0.0 : cumulative[i - 1] + samples[i].distance(samples[i - 1]);
        }

        Vector3d[] joints = new Vector3d[segments + 1];
        int sample = 1;
        // Places joints at equal fractions of arc length: 4 segments gives 0, 25, 50, 75 and 100%.
        // The sample index only moves forward because wantedDistance grows.
        for (int i = 0; i <= segments; ++i) {
            double wantedDistance = cumulative[CURVE_SAMPLES] * i / segments;
            while (sample < CURVE_SAMPLES && cumulative[sample] < wantedDistance) {
                ++sample;
            }
            double span = cumulative[sample] - cumulative[sample - 1];
            // A zero-length span gives fraction 0, and the clamp absorbs rounding.
            double fraction = span > 1.0e-12 ? (wantedDistance - cumulative[sample - 1]) / span : 0.0;
            joints[i] = new Vector3d(samples[sample - 1]).lerp(samples[sample], Math.max(0.0, Math.min(1.0, fraction)));
        }
        // Pins the ends exactly over any interpolation error.
        joints[0].set(start);
        joints[segments].set(end);
        return joints;
    }

    // Cubic Hermite curve between the two ends, plus a hump pushed out along the interior direction.
    private static Vector3d curve(Vector3dc start, Vector3dc outward, Vector3dc end, Vector3dc inward, double tangent, Vector3dc interior, double pull, double parameter, Vector3d destination) {
        // At t = 0.5 the start and end weights are each 0.5, outward gets +0.125·tangent, inward
        // gets −0.125·tangent, and the lift is 16·(1/16)·pull = pull. The lift and its slope are
        // zero at both ends, so the end points and end tangents are untouched.
        double t = parameter;
        double squared = t * t;
        double cubed = squared * t;
        double startWeight = 2.0 * cubed - 3.0 * squared + 1.0;
        double outwardWeight = (cubed - 2.0 * squared + t) * tangent;
        double endWeight = -2.0 * cubed + 3.0 * squared;
        double inwardWeight = (cubed - squared) * tangent;
        double liftWeight = 16.0 * squared * (1.0 - t) * (1.0 - t) * pull;

        return destination.set(start).mul(startWeight).fma(outwardWeight, outward).fma(endWeight, end).fma(inwardWeight, inward).fma(liftWeight, interior);
    }

    /**
     * Sums 128 chords, the same sampling startingCurve uses, so the bisection target matches the
     * spacing it later measures.
     */
    private static double curveLength(Vector3dc start, Vector3dc outward, Vector3dc end, Vector3dc inward, double tangent, Vector3dc interior, double pull) {
        Vector3d previous = new Vector3d(start);
        Vector3d next = new Vector3d();
        double length = 0.0;
        for (int i = 1; i <= CURVE_SAMPLES; ++i) {
            curve(start, outward, end, inward, tangent, interior, pull, i / (double) CURVE_SAMPLES, next);
            length += next.distance(previous);
            previous.set(next);
        }
        return length;
    }

    private static Vector3d direction(Vector3d[] joints, int segment, Vector3d destination) {
        destination.set(joints[segment + 1]).sub(joints[segment]);
        // Coincident joints give +Y.
        return destination.lengthSquared() < 1.0e-18 ? destination.set(0, 1, 0) : destination.normalize();
    }

    /**
     * Rotates direction in place toward target by at most radians, never past it. Rotating about
     * direction × target moves direction toward target; when the two are opposite, any
     * perpendicular axis serves.
     */
    private static Vector3d turnToward(Vector3d direction, Vector3dc target, double radians) {
        double between = direction.angle(target);
        if (between < 1.0e-9) {
            return direction;
        }

        Vector3d axis = direction.cross(target, new Vector3d());
        if (axis.lengthSquared() < 1.0e-18) {
            axis.set(perpendicular(direction, new Vector3d(0, 1, 0)));
            if (axis.lengthSquared() < 1.0e-18) {
                axis.set(perpendicular(direction, new Vector3d(1, 0, 0)));
            }
        }

        // Arguments are evaluated left to right, so normalize() runs before axis.y and axis.z are
        // read.
        return direction.rotateAxis(Math.min(radians, between), axis.normalize().x, axis.y, axis.z);
    }

    /**
     * The rigid segment is 1.0 long and centred between its joints, so with an exact 1.375 link
     * each end stops 0.1875 short of its joint.
     */
    private static void segmentEnds(Vector3d[] joints, int segment, Vector3d ringA, Vector3d ringB) {
        Vector3d center = new Vector3d(joints[segment]).add(joints[segment + 1]).mul(0.5);
        Vector3d direction = direction(joints, segment, new Vector3d());
        ringA.set(center).fma(-SEGMENT_HALF_LENGTH, direction);
        ringB.set(center).fma(SEGMENT_HALF_LENGTH, direction);
    }

    /**
     * Each segment reaches 0.5 from its centre, so centres more than 1.55 apart leave a gap above
     * 0.55. Comparing squares, against 2.4025, avoids a square root.
     */
    private static boolean farApart(Vector3d[] joints, int segmentA, int segmentB) {
        double reach = SEGMENT_LENGTH + CLEARANCE;
        double centreGapX = (joints[segmentA].x + joints[segmentA + 1].x - joints[segmentB].x - joints[segmentB + 1].x) * 0.5;
        double centreGapY = (joints[segmentA].y + joints[segmentA + 1].y - joints[segmentB].y - joints[segmentB + 1].y) * 0.5;
        double centreGapZ = (joints[segmentA].z + joints[segmentA + 1].z - joints[segmentB].z - joints[segmentB + 1].z) * 0.5;
        return centreGapX * centreGapX + centreGapY * centreGapY + centreGapZ * centreGapZ > reach * reach;
    }

    // Closest points between the segments p1-q1 and p2-q2; returns their distance.
    private static double closest(Vector3dc p1, Vector3dc q1, Vector3dc p2, Vector3dc q2, Vector3d ourPoint, Vector3d theirPoint) {
        Vector3d d1 = new Vector3d(q1).sub(p1);
        Vector3d d2 = new Vector3d(q2).sub(p2);
        Vector3d r = new Vector3d(p1).sub(p2);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double f = d2.dot(r);
        double s;
        double t;

        if (a <= 1.0e-12 && e <= 1.0e-12) {
            s = 0.0;
            t = 0.0;
        } else if (a <= 1.0e-12) {
            s = 0.0;
            t = clamp(f / e);
        } else {
            double c = d1.dot(r);
            if (e <= 1.0e-12) {
                t = 0.0;
                s = clamp(-c / a);
            } else {
                double b = d1.dot(d2);
                double denominator = a * e - b * b;
                // Near-parallel segments fix s at 0 and project to find t.
                s = denominator > 1.0e-12 ? clamp((b * f - c * e) / denominator) : 0.0;
                t = (b * s + f) / e;
                // When t falls outside [0,1], it is clamped and s is recomputed against that end.
                if (t < 0.0) {
                    t = 0.0;
                    s = clamp(-c / a);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = clamp((b - c) / a);
                }
            }
        }

        ourPoint.set(p1).fma(s, d1);
        theirPoint.set(p2).fma(t, d2);
        return ourPoint.distance(theirPoint);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static Attempt measure(Vector3d[] joints, Vector3dc outward, Vector3dc inward, Vector3dc end, int last, Obstruction obstruction) {
        double[] poses = new double[last * 7];
        double worstBend = 0.0;
        double worstStretch = 0.0;
        double worstSquash = 0.0;
        double tightest = Double.MAX_VALUE;
        boolean blocked = false;

        Quaterniond orientation = new Quaterniond();
        Vector3d axis = new Vector3d(0, 1, 0);
        Vector3d previousAxis = new Vector3d(outward);

        for (int i = 0; i < last; ++i) {
            Vector3d direction = direction(joints, i, new Vector3d());
            // A 1.45 link stretches 0.075, within the 0.1875 limit; a 1.3 link squashes 0.075,
            // past the 0.046875 limit.
            double rise = joints[i + 1].distance(joints[i]) - PITCH;
            worstStretch = Math.max(worstStretch, rise);
            worstSquash = Math.max(worstSquash, -rise);
            // The first link is compared with outward, each later link with the one before it, and
            // after the loop the last link with inward.
            worstBend = Math.max(worstBend, previousAxis.angle(direction));
            previousAxis.set(direction);

            Vector3d centre = new Vector3d(joints[i]).add(joints[i + 1]).mul(0.5);
            // Chains the shortest rotation from each link's direction to the next, starting from
            // identity on +Y. Each segment's local +Y therefore runs along its link, and twist
            // carries over from segment to segment.
            orientation.premul(new Quaterniond().rotationTo(axis, direction)).normalize();
            axis.set(direction);
            write(poses, i, centre, orientation);

            // Probes the centre and points 0.45 either side; once a probe blocks, later segments
            // are not probed.
            for (int side = -1; side <= 1 && !blocked; ++side) {
                blocked = obstruction.blocks(new Vector3d(centre).fma(side * SEGMENT_HALF_LENGTH * 0.9, direction));
            }
        }

        worstBend = Math.max(worstBend, previousAxis.angle(inward));

        Vector3d aStart = new Vector3d();
        Vector3d aEnd = new Vector3d();
        Vector3d bStart = new Vector3d();
        Vector3d bEnd = new Vector3d();
        // Pairs that farApart skips are already more than CLEARANCE apart, so skipping them cannot
        // change the result of holds().
        for (int i = 0; i < last; ++i) {
            for (int j = i + 2; j < last; ++j) {
                if (farApart(joints, i, j)) {
                    continue;
                }
                segmentEnds(joints, i, aStart, aEnd);
                segmentEnds(joints, j, bStart, bEnd);
                tightest = Math.min(tightest, closest(aStart, aEnd, bStart, bEnd, new Vector3d(), new Vector3d()));
            }
        }

        return new Attempt(poses, worstBend, worstStretch, worstSquash, tightest, blocked);
    }

    public static void write(double[] poses, int segment, Vector3dc centre, Quaterniond orientation) {
        // Each segment uses 7 slots: centre, then quaternion x, y, z, w.
        int at = segment * 7;
        poses[at] = centre.x();
        poses[at + 1] = centre.y();
        poses[at + 2] = centre.z();
        poses[at + 3] = orientation.x;
        poses[at + 4] = orientation.y;
        poses[at + 5] = orientation.z;
        poses[at + 6] = orientation.w;
    }

    public static Vector3d position(double[] poses, int segment, Vector3d destination) {
        int at = segment * 7;
        return destination.set(poses[at], poses[at + 1], poses[at + 2]);
    }

    public static Quaterniond orientation(double[] poses, int segment, Quaterniond destination) {
        int at = segment * 7;
        return destination.set(poses[at + 3], poses[at + 4], poses[at + 5], poses[at + 6]);
    }

    /**
     * side −1 or 1 gives the segment ends 0.5 along local +Y, matching measure's axis; side 0
     * gives the centre.
     */
    public static Vector3d segmentEnd(double[] poses, int segment, int side, Vector3d destination) {
        Quaterniond orientation = orientation(poses, segment, new Quaterniond());
        Vector3d offset = orientation.transform(new Vector3d(0, side * SEGMENT_HALF_LENGTH, 0));
        return position(poses, segment, destination).add(offset);
    }

    private FlexibleAugerShape() {}
}
