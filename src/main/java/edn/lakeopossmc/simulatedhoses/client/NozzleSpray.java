package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.hose.NozzleJet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

/** Client particle spray for {@link NozzleJet}, styled per fluid (see {@link SprayEffect}). */
public final class NozzleSpray {

	/** Radius (blocks) over which cone particles spawn — nozzle-outlet sized. */
	private static final double JET_RADIUS = 0.0625;
	/** Cone divergence as a fraction of travel speed (narrower means a tighter plume). */
	private static final double SPREAD = 0.025;
	/** Fractional speed variation between particles (a little, for organic flicker). */
	private static final double SPEED_JITTER = 0.04;
	/** Cone particles per tick at a trickle; more at full flow. */
	private static final int MIN_PARTICLES = 2;
	/**
	 * Added at full flow on top of MIN_PARTICLES. For example, flow 0.5 gives 2 + round(3.0) = 5
	 * particles per tick, and full flow gives 8.
	 */
	private static final int EXTRA_PARTICLES = 6;
	/** Diffuse mist particles: a slower share of the jet speed and a wider spread, so the haze fills the cone. */
	private static final double MIST_SPEED = 0.35;
	private static final double EXTRA_MIST_SPEED = 0.35;
	private static final double MIST_SPREAD = 0.12;
	private static final float MIST_SIZE = 0.12f;
	private static final float EXTRA_MIST_SIZE = 0.10f;
	private static final int MIST_LIFETIME = 8;
	private static final int EXTRA_MIST_LIFETIME = 7;
	/** How far the mist reaches down the cone, in ticks of jet travel. */
	private static final double MIST_REACH = 2.0;

	/** Emits one tick of spray for {@code nozzle} aimed along {@code face}. Client-only no-op otherwise. */
	public static void tick(Level level, BlockPos nozzle, Direction face, double depth, FluidStack fluid, int mB, float fullFlow) {
		// Server levels, empty fluid and zero or negative flow bail out before NozzleJet.aim is
		// resolved, so nothing is computed for a spray that would emit nothing.
		if (fluid.isEmpty() || mB <= 0 || !(level instanceof ClientLevel))
			return;
		tick(level, NozzleJet.aim(level, nozzle, face, depth), fluid, mB, fullFlow);
	}

	/** Emits one tick of spray along a resolved aim. */
	public static void tick(Level level, NozzleJet.Aim aim, FluidStack fluid, int mB, float fullFlow) {
		// Repeats the guard because this overload is public and can be reached without the one
		// above; the pattern also binds the ClientLevel used for spawning.
		if (fluid.isEmpty() || mB <= 0 || !(level instanceof ClientLevel cl))
			return;
		RandomSource rs = level.random;
		// Fraction of full flow, for example 125 mB with fullFlow 250 gives 0.5. If fullFlow
		// is 0, positive mB divides to +Infinity and clamps to 1.0.
		double flow = Mth.clamp(mB / fullFlow, 0.0, 1.0);
		double speed = NozzleJet.speed(flow);
		int life = NozzleJet.lifetime(flow);
		SprayEffect fx = SprayEffects.of(fluid);
		// A registered effect replaces the generic jet entirely; the return below keeps both from
		// spawning in the same tick.
		if (fx != null) {
			switch (fx.style) {
				case SPRAY -> clumps(cl, aim, fluid, fx, flow, speed, life);
				case GLOB -> globs(cl, aim, fluid, fx, flow, speed, life);
				case MOLTEN -> magma(cl, aim, fluid, fx, flow, speed, life);
				case VISCOUS -> viscous(cl, aim, fluid, fx, flow, speed, life);
			}
			return;
		}

		int count = MIN_PARTICLES + (int) Math.round(flow * EXTRA_PARTICLES);
		for (int i = 0; i < count; i++) {
			// Speed factor lies in [0.96, 1.04) with SPEED_JITTER 0.04.
			double s = speed * (1.0 + (rs.nextDouble() - 0.5) * 2.0 * SPEED_JITTER);
			Vec3 vel = spread(aim, rs, s, SPREAD);
			// Advances the start by up to one tick of travel, so the plume is filled at once
			// instead of every particle starting on the outlet disc.
			Vec3 pos = from(aim, rs).add(vel.scale(rs.nextDouble())); // staggered along the cone
			Minecraft.getInstance().particleEngine.add(
					new NozzleJetParticle(cl, fluid, pos.x, pos.y, pos.z, vel.x, vel.y, vel.z, life + rs.nextInt(3)));
		}
	}

	private static int count(SprayEffect fx, double flow) {
		return fx.minCount + (int) Math.round(flow * fx.extraCount);
	}

	private static float size(SprayEffect fx, double flow) {
		// Size grows linearly with flow. For example, size 0.2 and flowGrowth 0.5 give 0.2 at zero
		// flow and 0.3 at full flow.
		return fx.size * (1f + fx.flowGrowth * (float) flow);
	}

	/**
	 * Spray style: a line of cohesive blobs staggered along the cone, plus a thin diffuse mist scaled by the effect's mist
	 * amount.
	 */
	private static void clumps(ClientLevel cl, NozzleJet.Aim aim, FluidStack fluid, SprayEffect fx, double flow, double speed, int life) {
		RandomSource rs = cl.random;
		int tint = fx.color(fluid);
		boolean glow = fx.emissive(fluid);
		float base = size(fx, flow);
		int structured = count(fx, flow);
		for (int i = 0; i < structured; i++) {
			double s = speed * (1.0 + (rs.nextDouble() - 0.5) * 2.0 * SPEED_JITTER);
			Vec3 vel = spread(aim, rs, s, SPREAD);
			Vec3 pos = from(aim, rs).add(vel.scale(rs.nextDouble()));
			// Each core blob is sized 0.85 to 1.15 times the flow-scaled base.
			Minecraft.getInstance().particleEngine.add(new FluidSprayParticle(cl,
					pos.x, pos.y, pos.z, vel.x, vel.y, vel.z, life + rs.nextInt(3),
					tint, base * (0.85f + rs.nextFloat() * 0.3f), FluidSprayParticle.Kind.CORE, glow, fx));
		}

		// Truncated, so the random part can add at most one extra particle. For example, mist 3.5
		// at full flow gives 3 or 4 particles, and zero flow gives none.
		int mists = (int) (flow * fx.mist + rs.nextDouble() * flow);
		for (int i = 0; i < mists; i++) {
			// Mist moves at 35% to 70% of the jet speed.
			double s = speed * (MIST_SPEED + rs.nextDouble() * EXTRA_MIST_SPEED);
			Vec3 vel = spread(aim, rs, s, MIST_SPREAD);
			// Offset along the aim axis only, up to MIST_REACH ticks of jet travel, so the haze
			// starts anywhere in the first two ticks of the cone.
			Vec3 pos = from(aim, rs).add(aim.direction().scale(rs.nextDouble() * speed * MIST_REACH));
			// Lifetime is 8 to 14 ticks because nextInt(7) returns 0 to 6. Size is 0.12 to just
			// under 0.22.
			Minecraft.getInstance().particleEngine.add(new FluidSprayParticle(cl,
					pos.x, pos.y, pos.z, vel.x, vel.y, vel.z,
					MIST_LIFETIME + rs.nextInt(EXTRA_MIST_LIFETIME), tint, MIST_SIZE + rs.nextFloat() * EXTRA_MIST_SIZE,
					FluidSprayParticle.Kind.MIST, glow, fx));
		}
	}

	/** Glob style: paint globs travelling along the cone. */
	private static void globs(ClientLevel cl, NozzleJet.Aim aim, FluidStack fluid, SprayEffect fx, double flow, double speed, int life) {
		RandomSource rs = cl.random;
		int tint = fx.color(fluid);
		boolean glow = fx.emissive(fluid);
		float base = size(fx, flow);
		int globs = count(fx, flow);
		for (int i = 0; i < globs; i++) {
			double s = speed * (1.0 + (rs.nextDouble() - 0.5) * 2.0 * SPEED_JITTER);
			Vec3 vel = spread(aim, rs, s, SPREAD);
			Vec3 pos = from(aim, rs).add(vel.scale(rs.nextDouble()));
			Minecraft.getInstance().particleEngine.add(new PaintGlobParticle(cl,
					pos.x, pos.y, pos.z, vel.x, vel.y, vel.z, life + rs.nextInt(3),
					tint, base, (float) flow, fx, glow).squeezed());
		}
	}

	/** Molten style: magma globs coloured from the fluid's palette. */
	private static void magma(ClientLevel cl, NozzleJet.Aim aim, FluidStack fluid, SprayEffect fx, double flow, double speed, int life) {
		RandomSource rs = cl.random;
		int[] palette = fx.palette(fluid);
		boolean glow = fx.emissive(fluid);
		float base = size(fx, flow);
		int globs = count(fx, flow);
		for (int i = 0; i < globs; i++) {
			double s = speed * (1.0 + (rs.nextDouble() - 0.5) * 2.0 * SPEED_JITTER);
			Vec3 vel = spread(aim, rs, s, SPREAD);
			Vec3 pos = from(aim, rs).add(vel.scale(rs.nextDouble()));
			Minecraft.getInstance().particleEngine.add(new MagmaGlobParticle(cl,
					pos.x, pos.y, pos.z, vel.x, vel.y, vel.z, life + rs.nextInt(3),
					palette, base, (float) flow, fx, glow).squeezed());
		}
	}

	/** Viscous style: sticky blobs travelling along the cone. */
	private static void viscous(ClientLevel cl, NozzleJet.Aim aim, FluidStack fluid, SprayEffect fx, double flow, double speed, int life) {
		RandomSource rs = cl.random;
		int tint = fx.color(fluid);
		boolean glow = fx.emissive(fluid);
		float base = size(fx, flow);
		int globs = count(fx, flow);
		for (int i = 0; i < globs; i++) {
			double s = speed * (1.0 + (rs.nextDouble() - 0.5) * 2.0 * SPEED_JITTER);
			Vec3 vel = spread(aim, rs, s, SPREAD);
			Vec3 pos = from(aim, rs).add(vel.scale(rs.nextDouble()));
			Minecraft.getInstance().particleEngine.add(new ViscousGlobParticle(cl,
					pos.x, pos.y, pos.z, vel.x, vel.y, vel.z, life + rs.nextInt(3),
					tint, base, (float) flow, fx, glow).squeezed());
		}
	}

	/** A velocity along the cone: forward plus random offsets along side1/side2. */
	private static Vec3 spread(NozzleJet.Aim aim, RandomSource rs, double s, double spread) {
		// Each side offset is within ±spread of the forward speed, so SPREAD 0.025 keeps the cone
		// within ±2.5% sideways per unit of travel.
		return aim.direction().scale(s)
				.add(aim.side1().scale((rs.nextDouble() - 0.5) * 2.0 * spread * s))
				.add(aim.side2().scale((rs.nextDouble() - 0.5) * 2.0 * spread * s));
	}

	/** A random point across the nozzle outlet disc. */
	private static Vec3 from(NozzleJet.Aim aim, RandomSource rs) {
		double a = rs.nextDouble() * Math.PI * 2.0;
		// The square root spreads points evenly over the disc's area; a linear radius would bunch
		// them toward the centre.
		double r = JET_RADIUS * Math.sqrt(rs.nextDouble());
		return aim.start().add(aim.side1().scale(Math.cos(a) * r)).add(aim.side2().scale(Math.sin(a) * r));
	}

	private NozzleSpray() {
	}
}
