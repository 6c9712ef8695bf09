package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.content.fluids.FluidFX;

import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3d;

/**
 * Spawns occasional drip particles along a hose strand that carries fluid. At most one drip
 * per tick is placed at a random point on a random segment, and the drip rate scales with flow.
 */
public final class HoseDrips {
    /** Expected drips per segment per tick at full flow. */
    private static final float DRIPS_PER_BLOCK = 0.02f;
    /**
     * This is the flow that adds a full 1.0 to the drip speed.
     */
    private static final float FULL_FLOW = 250.0f;
    /** How far below the strand the drop starts, so it reads as falling out of the hose. */
    private static final double DROP_BELOW = 0.2;

    public static void tick(Level level, ClientRopeStrand strand, FluidStack fluid, int flow) {
        if (flow <= 0 || fluid.isEmpty()) return;

        List<ClientRopePoint> points = strand.getPoints();
        if (points.size() < 2) return;
        RandomSource random = level.random;

        // A trickle still leaks, at no less than a quarter of the full rate.
        float speed = Math.min(1f, 0.25f + flow / FULL_FLOW);
        // For example, 11 points at full speed give 0.02 × 1 × 10 = 0.2 per tick. A chance above 1
        // still yields only one drip per tick.
        float chance = DRIPS_PER_BLOCK * speed * (points.size() - 1);
        if (random.nextFloat() >= chance) return;

        // The segment index runs up to size − 2, so segment + 1 is always a valid point.
        int segment = random.nextInt(points.size() - 1);
        Vector3d a = points.get(segment).position();
        Vector3d b = points.get(segment + 1).position();
        double t = random.nextDouble();
        double x = a.x + (b.x - a.x) * t;
        double y = a.y + (b.y - a.y) * t - DROP_BELOW;
        double z = a.z + (b.z - a.z) * t;

        ParticleOptions drip = FluidFX.getDrippingParticle(fluid);
        level.addParticle(drip, x, y, z, 0, 0, 0);
    }

    private HoseDrips() {}
}
