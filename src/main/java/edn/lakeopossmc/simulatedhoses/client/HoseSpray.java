/*
 * Spawns fluid particles each tick at a hose opening. tick builds a frame from the face (a forward
 * vector plus two edge vectors spanning the opening) and an origin pushed out from the block
 * centre by depth. When the block sits in a Sable sub-level it moves that frame into world space,
 * then launches one or two particles from random points on a disk. On a client level a SprayEffect
 * from SprayEffects picks one of four particle classes by its style; otherwise Create's fluid
 * particle for the fluid is added through the level.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.content.fluids.FluidFX;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3d;

/** Spray particles for flowing hoses. */
public final class HoseSpray {
    // Radius of the opening the particles start from.
    private static final double RIM_RADIUS = 17.0 / 64.0;

    /**
     * Base lifetime in ticks for glob particles; viscous and molten globs use 10 fewer, and every
     * style adds 0 to 9 random ticks.
     */
    private static final int GLOB_LIFETIME = 40;
    private static final float SPILL_SPLASH = 0.2F; // lowest spill strength

    public static void tick(Level level, BlockPos pos, Direction face, double depth, FluidStack fluid, int strength) {
        // An empty fluid or a strength of zero or less spawns nothing.
        if (fluid.isEmpty() || strength <= 0)
            return;
        RandomSource random = level.random;
        ParticleOptions flowParticle = FluidFX.getFluidParticle(fluid);
        // effect is null off a client level, so the ClientLevel cast in the loop only runs when
        // level really is a ClientLevel.
        SprayEffect effect = level instanceof ClientLevel ? SprayEffects.of(fluid) : null;
        int color = effect != null ? effect.color(fluid) : 0;
        // Only the MOLTEN style uses a palette; every other style leaves it null.
        int[] palette = effect != null && effect.style == SprayEffect.Style.MOLTEN ? effect.palette(fluid) : null;
        boolean emissive = effect != null && effect.emissive(fluid);
        SubLevel sl = Sable.HELPER.getContaining(level, new ChunkPos(pos));
        Vector3d forward = new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ());
        // Origin is the block centre moved depth along the face, e.g. face UP with depth 0.5 gives
        // the top face centre (x+0.5, y+1, z+0.5).
        Vector3d origin = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                .fma(depth, forward);
        // For a vertical face edge1 is the X axis, otherwise the Y axis, so it is always at right
        // angles to the axis-aligned forward. For forward north (0,0,-1), edge1 = (0,1,0) and
        // edge2 = forward × edge1 = (1,0,0).
        Vector3d edge1 = new Vector3d(Math.abs(forward.y) > 0.5 ? 1 : 0, Math.abs(forward.y) > 0.5 ? 0 : 1, 0);
        Vector3d edge2 = forward.cross(edge1, new Vector3d());
        // The origin takes the full pose, but the three directions take only its orientation,
        // because a translation would corrupt them.
        if (sl != null) {
            sl.logicalPose().transformPosition(origin);
            sl.logicalPose().orientation().transform(forward);
            sl.logicalPose().orientation().transform(edge1);
            sl.logicalPose().orientation().transform(edge2);
        }
        // A weaker flow spawns fewer particles than a strong one.
        int count = strength >= 100 ? 2 : 1;
        // Relative flow strength, capped at 250.
        double rel = Math.min(1.0, strength / 250.0);
        // Sprite size grows linearly with flow: with hoseFlowGrowth 0.5 and strength 125 (rel
        // 0.5), it is 1.25 times the base hoseSize.
        float hoseSize = effect != null ? effect.hoseSize * (1.0F + effect.hoseFlowGrowth * (float) rel) : 0;
        // Spill never drops below SPILL_SPLASH; strength 25 gives rel 0.1, which is raised to 0.2.
        float spill = Math.max(SPILL_SPLASH, (float) rel);
        for (int i = 0; i < count; i++) {
            // Launch from a random point across the whole opening.
            double a = random.nextDouble() * Math.PI * 2, r = RIM_RADIUS * Math.sqrt(random.nextDouble());
            // The square root on r spreads start points evenly over the disk's area instead of
            // bunching them at the centre.
            Vector3d p = new Vector3d(origin)
                    .fma(Math.cos(a) * r, edge1).fma(Math.sin(a) * r, edge2);
            // Forward speed falls between 0.10 and 0.18, and the sideways jitter is at most ±0.02
            // along each edge.
            double speed = 0.10 + random.nextDouble() * 0.08;
            Vector3d v = new Vector3d(forward).mul(speed)
                    .fma((random.nextDouble() - 0.5) * 0.04, edge1)
                    .fma((random.nextDouble() - 0.5) * 0.04, edge2);
            if (effect != null) {
                ClientLevel cl = (ClientLevel) level;
                int extraLife = random.nextInt(10);
                switch (effect.style) {
                    case GLOB -> Minecraft.getInstance().particleEngine.add(new PaintGlobParticle(cl,
                            p.x, p.y, p.z, v.x, v.y, v.z, GLOB_LIFETIME + extraLife, color, hoseSize, spill,
                            effect, emissive));
                    case VISCOUS -> Minecraft.getInstance().particleEngine.add(new ViscousGlobParticle(cl,
                            p.x, p.y, p.z, v.x, v.y, v.z, GLOB_LIFETIME - 10 + extraLife, color, hoseSize, spill,
                            effect, emissive));
                    case MOLTEN -> Minecraft.getInstance().particleEngine.add(new MagmaGlobParticle(cl,
                            p.x, p.y, p.z, v.x, v.y, v.z, GLOB_LIFETIME - 10 + extraLife, palette, hoseSize,
                            spill, effect, emissive));
                    // SPRAY uses its own base lifetime of 30 and varies the sprite size from 0.85
                    // to 1.15 times hoseSize.
                    case SPRAY -> Minecraft.getInstance().particleEngine.add(new FluidSprayParticle(cl,
                            p.x, p.y, p.z, v.x, v.y, v.z, 30 + extraLife, color,
                            hoseSize * (0.85F + random.nextFloat() * 0.3F), FluidSprayParticle.Kind.CORE,
                            emissive, effect));
                }
            } else {
                // Without an effect, Create's particle for the fluid is used with the same start
                // point and velocity.
                level.addParticle(flowParticle, p.x, p.y, p.z, v.x, v.y, v.z);
            }
        }
    }

    private HoseSpray() {
    }
}
