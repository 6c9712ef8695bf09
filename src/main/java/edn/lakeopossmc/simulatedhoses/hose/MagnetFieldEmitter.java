/*
 * Traces one magnetic field line as a moving particle trail. The constructor copies the start
 * point and computes the first move at once. Each update ages the trail, ends it inside a non-air
 * block, applies the stored move, computes the next one and sends one particle at the new spot.
 * step runs a fourth-order Runge-Kutta step that samples fieldAt four times. fieldAt sums a dipole
 * term per magnet into shared scratch vectors and sets time to -1 when a sample falls near a
 * magnet, which update checks straight after step.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import dev.simulated_team.simulated.content.particle.MagnetFieldParticleData;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * One field-line particle trail of a magnet: from its start it steps along the summed field of the
 * powered magnets, one particle a tick, until its lifetime ends, it reaches a solid block or it
 * comes too close to a magnet.
 */
public class MagnetFieldEmitter {
    /** Step of the integration; the normalised field moves the particle about this far a tick. */
    private static final double DT = 0.2;
    /** Closer than this (squared) to a magnet, the field line ends. */
    private static final double MIN_DISTANCE_SQR = 0.2;

    /**
     * Current point of the trail, moved in place; the constructor copies start so the caller's
     * vector never moves.
     */
    private final Vector3d pos;
    /**
     * Held by reference and read on every sample, so changes the caller makes to the map steer
     * later steps.
     */
    private final Map<Vector3d, Vector3d> magnets;
    private final ServerLevel level;
    private final boolean negative;
    /**
     * Move worked out by the previous step and applied by the next update, so each particle lands
     * where the field at the last point sends it.
     */
    private final Vector3d nudge = new Vector3d();
    /**
     * Ticks left; -1 marks the trail done and is set by the countdown, the block check and
     * fieldAt.
     */
    private int time;

    // Scratch vectors of the field sum.
    private final Vector3d field = new Vector3d();
    private final Vector3d r = new Vector3d();
    private final Vector3d m = new Vector3d();
    private final Vector3d k1 = new Vector3d();
    private final Vector3d k2 = new Vector3d();
    private final Vector3d k3 = new Vector3d();
    private final Vector3d k4 = new Vector3d();
    private final Vector3d probe = new Vector3d();

    /**
     * @param magnets world position of each powered magnet to its moment direction
     * @param negative trace the field backwards, from the other pole
     */
    public MagnetFieldEmitter(Vector3d start, Map<Vector3d, Vector3d> magnets, int lifetime, ServerLevel level, boolean negative) {
        this.pos = new Vector3d(start);
        this.magnets = magnets;
        this.time = lifetime;
        this.level = level;
        this.negative = negative;
        // Gives the first update a move; if start already lies near a magnet, time becomes -1 and
        // isDone is true before any particle is sent.
        step();
    }

    public void update() {
        // Decrement before the test: a lifetime of 3 gives updates at time 2, 1 and 0, so at most
        // three particles, and the fourth call ends it.
        this.time--;
        if (this.time < 0) return;
        // The block is tested at the point reached on the last tick, so one particle may already
        // have been sent inside the solid block.
        if (!this.level.getBlockState(BlockPos.containing(this.pos.x, this.pos.y, this.pos.z)).isAir()) {
            this.time = -1;
            return;
        }
        this.pos.add(this.nudge);
        step();
        // Any of the four samples in step may have come within range of a magnet.
        if (this.time < 0) return;
        this.level.sendParticles(new MagnetFieldParticleData(this.negative), this.pos.x, this.pos.y, this.pos.z, 1, 0.01, 0.01, 0.01, 0);
    }

    public boolean isDone() {
        return this.time < 0;
    }

    /** The next step from pos by fourth-order Runge-Kutta over the normalised field. */
    private void step() {
        fieldAt(this.pos, this.k1);
        // Each stage samples from pos displaced by the previous slope; probe is reused because
        // every call overwrites it.
        fieldAt(this.probe.set(this.k1).mul(DT / 2).add(this.pos), this.k2);
        fieldAt(this.probe.set(this.k2).mul(DT / 2).add(this.pos), this.k3);
        fieldAt(this.probe.set(this.k3).mul(DT).add(this.pos), this.k4);
        // The k's are unit or zero vectors, so the move is at most DT long. In a uniform field
        // along x it is (1+2+2+1)·0.2/6 = 0.2 along x. The mul calls change k2 and k3 in place,
        // which is harmless since the next step refills them.
        this.nudge.set(this.k1).add(this.k2.mul(2)).add(this.k3.mul(2)).add(this.k4).mul(DT / 6);
    }

    /** The unit direction of the summed dipole field at p; ends the emitter next to a magnet. */
    private void fieldAt(Vector3d p, Vector3d out) {
        this.field.zero();
        for (Map.Entry<Vector3d, Vector3d> magnet : this.magnets.entrySet()) {
            this.m.set(magnet.getValue());
            // Reversing every moment reverses the whole field, so the line is followed out of the
            // other pole.
            if (this.negative) this.m.negate();
            // A zero moment adds nothing and also skips the distance test, so such a magnet never
            // ends a trail.
            if (this.m.lengthSquared() == 0) continue;
            this.r.set(p).sub(magnet.getKey());
            double r2 = this.r.lengthSquared();
            // The test is on the squared distance, so the cut-off radius is about 0.45 blocks.
            if (r2 < MIN_DISTANCE_SQR) {
                this.time = -1;
                // The loop goes on, so the other magnets still give out a direction for this
                // sample.
                continue;
            }
            // (3 (m.r) r / |r|^2 - m) / |r|^2
            double mr = this.m.dot(this.r);
            // r is scaled in place, as it is not needed again. For example m=(0,1,0) and r=(0,2,0)
            // give mr=2, r2=4, then r becomes (0,3,0), minus m gives (0,2,0), divided by 4 gives
            // (0,0.5,0).
            this.field.add(this.r.mul(3 * mr / r2).sub(this.m).div(r2));
        }
        // Only the direction is kept. A zero sum (no magnets, or fields that cancel) stays zero,
        // so the move is zero and the trail waits out its lifetime.
        if (this.field.lengthSquared() > 0) this.field.normalize();
        out.set(this.field);
    }
}
