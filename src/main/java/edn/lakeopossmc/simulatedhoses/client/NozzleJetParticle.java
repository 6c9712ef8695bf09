package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.content.fluids.particle.FluidStackParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.fluids.FluidStack;

/** Fluid stream particle from the nozzle. Extends Create's {@link FluidStackParticle} with a
 *  set lifetime, full gravity, and removal on contact. */
public class NozzleJetParticle extends FluidStackParticle {
    public NozzleJetParticle(ClientLevel level, FluidStack fluid,
                             double x, double y, double z,
                             double xs, double ys, double zs, int lifeTicks) {
        super(level, fluid, x, y, z, xs, ys, zs);
        this.lifetime = lifeTicks;
        this.gravity = 1.0F;
        this.friction = 0.98F;
    }

    @Override
    public void tick() {
        // Velocity is captured before super.tick(), because collision handling zeroes the blocked
        // axis and the comparison below detects it.
        double pvx = this.xd;
        double pvy = this.yd;
        double pvz = this.zd;
        super.tick();
        // Remove on entering a fluid surface, landing, or a collision zeroing velocity this tick.
        boolean atRest = FluidSurface.entered(this.level, xo, yo, zo, x, y, z) != null
                || this.onGround
                || pvx != 0.0 && this.xd == 0.0
                || pvz != 0.0 && this.zd == 0.0
                || pvy > 0.0 && this.yd == 0.0;
        // The removed check skips particles that super.tick() already removed when their lifetime
        // ran out.
        if (!removed && atRest) remove();
    }
}
