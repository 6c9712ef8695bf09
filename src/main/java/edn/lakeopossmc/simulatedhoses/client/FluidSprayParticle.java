package edn.lakeopossmc.simulatedhoses.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A particle of a fluid spray. Several {@link Kind kinds} give the spray structure: a fast
 * {@code core}, softer {@code mist}, and {@code splash} particles thrown off where the core hits.
 * Particles are colored by the fluid and drawn at full brightness when it glows.
 */
public class FluidSprayParticle extends TextureSheetParticle {

    /** {@link Kind#firstFrame} is counted in steps of this fraction of the effect's frames. */
    private static final int FRAME_STEPS = 8;

    /** The cap on a core particle's starting size at the nozzle. */
    private static final float NOZZLE_SIZE = 0.06f;
    /**
     * Ticks spent growing from startSize up to quadSize.
     */
    private static final float GROW_TICKS = 3;
    /** Fraction of lifetime after which the particle fades out; streams vanish rather than popping. */
    private static final float FADE_FROM = 0.6f;
    /** Random darkening applied to each particle's color. */
    private static final float SHADE_SPREAD = 0.2f;
    /**
     * Packed light with block and sky light both at 15.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public enum Kind {
        /** The opaque, fast column it all springs from. */
        CORE(1.0f, 0.98f, 0.85f, 0.35f, 1.55f, 0),
        /** Edge-of-cone breakup: slower, floaty, soft. */
        MIST(0.3f, 0.86f, 0.45f, 0.5f, 1.9f, 2),
        /** Thrown off where a core particle hits. */
        SPLASH(0.9f, 0.9f, 0.75f, 0.45f, 1.25f, 3);

        private final float gravity;
        private final float friction;
        private final float alpha;
        /** How far toward white a particle's color may be lightened. */
        private final float foam;
        /** How much larger by end of life. */
        private final float swell;
        /** First frame step of the effect's shapes this kind draws from. */
        private final int firstFrame;

        Kind(final float gravity, final float friction, final float alpha, final float foam,
             final float swell, final int firstFrame) {
            this.gravity = gravity;
            this.friction = friction;
            this.alpha = alpha;
            this.foam = foam;
            this.swell = swell;
            this.firstFrame = firstFrame;
        }
    }

    private final boolean emissive;
    /** Fixed at spawn and never changed. */
    @Nullable
    private final SprayEffect effect;
    private final Kind kind;
    private final float spin;
    private final float startSize;
    private final float endSize;

    /** Whether the default effect is loaded. */
    public static boolean ready() {
        return SprayEffects.builtin("default") != null;
    }

    /** Uses the default effect. */
    public FluidSprayParticle(final ClientLevel level,
                              final double x, final double y, final double z,
                              final double vx, final double vy, final double vz,
                              final int lifetime, final int rgb, final float maxSize,
                              final Kind kind, final boolean emissive) {
        // If the default effect isn't loaded this passes null. The particle then gets no shape, no
        // spin and never splashes.
        this(level, x, y, z, vx, vy, vz, lifetime, rgb, maxSize, kind, emissive,
                SprayEffects.builtin("default"));
    }

    public FluidSprayParticle(final ClientLevel level,
                              final double x, final double y, final double z,
                              final double vx, final double vy, final double vz,
                              final int lifetime, final int rgb, final float maxSize,
                              final Kind kind, final boolean emissive,
                              @Nullable final SprayEffect effect) {
        super(level, x, y, z, vx, vy, vz);
        this.effect = effect;

        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // At least 1, so age / lifetime never divides by zero.
        this.lifetime = Math.max(1, lifetime);
        this.kind = kind;
        this.emissive = emissive;
        this.gravity = kind == Kind.CORE ? 1.0f * kind.gravity : kind.gravity;
        this.friction = kind.friction;

        // quadSize holds the size reached after the growth ticks; getQuadSize interpolates around
        // it.
        this.quadSize = maxSize;
        // A core starts at no more than NOZZLE_SIZE (maxSize 0.25 starts at 0.06). Other kinds
        // start at 60% of maxSize.
        this.startSize = kind == Kind.CORE ? Math.min(NOZZLE_SIZE, maxSize) : maxSize * 0.6f;
        // E.g. a 0.25 core ends at 0.25 * 1.55 = 0.3875.
        this.endSize = maxSize * kind.swell;

        this.roll = this.oRoll = this.random.nextFloat() * Mth.TWO_PI;
        // Roll change per tick, in radians, anywhere from -spin to +spin.
        this.spin = (this.random.nextFloat() - 0.5f) * 2 * (effect != null ? effect.spin : 0);
        this.alpha = kind.alpha;

        // Shade a little darker and foam toward white, so neighbouring particles vary.
        final float shade = 1 - this.random.nextFloat() * SHADE_SPREAD;
        // Foam is added equally to every channel and capped at 1, which pushes the color toward
        // white.
        final float foam = this.random.nextFloat() * kind.foam;

        this.setColor(
                Math.min(1, ((rgb >> 16) & 0xFF) / 255.0f * shade + foam),
                Math.min(1, ((rgb >> 8) & 0xFF) / 255.0f * shade + foam),
                Math.min(1, (rgb & 0xFF) / 255.0f * shade + foam));
        this.pickSprite();
    }


    /**
     * The shape comes from the installed effect and <i>animates</i>: it starts near where its kind
     * begins and advances with age, so a particle breaks up as it travels rather than jumping
     * between unrelated frames.
     */
    private void pickSprite() {
        if (this.effect == null) return;
        final int shapes = this.effect.shapes();
        // firstFrame counts eighths of the effect's shapes. With 16 shapes, MIST starts at 4 and
        // SPLASH at 6. With few shapes the clamp keeps the index in range.
        final int first = Math.min(shapes - 1, this.kind.firstFrame * shapes / FRAME_STEPS);

        final float life = Mth.clamp((float) this.age / this.lifetime, 0, 1);
        // Walks from first to the last shape over the lifetime. With 16 shapes and first 4,
        // half-life gives 4 + 6 = 10, and full life is clamped to 15.
        final int frame = Math.min(shapes - 1, first + (int) (life * (shapes - first)));

        this.setSprite(this.effect.body(frame));
    }

    @Override
    public float getQuadSize(final float partialTicks) {
        // Grows fast from the nozzle then swells steadily, like the breakup of a jet.
        final float age = this.age + partialTicks;
        if (age < GROW_TICKS) {
            final float t = age / GROW_TICKS;
            // Ease-out: halfway through growth (t = 0.5) the size is already 75% of the way.
            return Mth.lerp(1 - (1 - t) * (1 - t), this.startSize, this.quadSize);
        }
        // At least 1, so lifetimes of GROW_TICKS or less don't divide by zero or a negative span.
        final float span = Math.max(1, this.lifetime - GROW_TICKS);
        return Mth.lerp(Mth.clamp((age - GROW_TICKS) / span, 0, 1), this.quadSize, this.endSize);
    }

    @Override
    public void tick() {
        // Captured before super.tick() moves the particle, so a component zeroed by collision can
        // be detected afterwards.
        final double vx = this.xd;
        final double vy = this.yd;
        final double vz = this.zd;

        // oRoll is saved before roll changes so rendering interpolates between the two.
        this.oRoll = this.roll;
        this.roll += this.spin;

        super.tick();
        // super.tick() removes the particle once age reaches lifetime.
        if (this.removed) {
            return;
        }

        this.pickSprite();

        final float life = (float) this.age / this.lifetime;
        // After FADE_FROM alpha falls linearly to zero. At life 0.8 it is half of the kind's
        // alpha.
        this.alpha = life <= FADE_FROM
                ? this.kind.alpha
                : this.kind.alpha * (1 - (life - FADE_FROM) / (1 - FADE_FROM));

        // The fluid surface is found along the whole move of this tick, not just at the end point,
        // so a fast particle can't pass through a fluid unnoticed.
        final Vec3 crossing = FluidSurface.entered(level, this.xo, this.yo, this.zo, this.x, this.y, this.z);
        // Moved to the entry point so any splash starts at the surface, not below it.
        if (crossing != null) this.setPos(crossing.x, crossing.y, crossing.z);

        // Stopped by a fluid, the ground, or a wall or ceiling.
        final boolean hit = crossing != null
                || this.onGround
                || vx != 0 && this.xd == 0
                || vz != 0 && this.zd == 0
                || vy > 0 && this.yd == 0;
        if (!hit) return;

        this.remove();
        // Only cores with an effect splash. Splash particles never splash again.
        if (this.kind != Kind.CORE || this.effect == null) return;

        // Entering a fluid always splashes; other hits only by chance.
        if (crossing != null || this.random.nextFloat() < this.effect.splashChance) this.splash();
    }

    /** Bursts from the impact, sized from this particle and colored like the stream. */
    private void splash() {
        // Carries this particle's already shaded and foamed color. Channels are at most 1, so each
        // stays within 255.
        final int rgb = (int) (this.rCol * 255) << 16 | (int) (this.gCol * 255) << 8 | (int) (this.bCol * 255);
        final SprayEffect fx = this.effect;
        // Between minSplash and minSplash + extraSplash, inclusive.
        final int count = fx.minSplash + this.random.nextInt(fx.extraSplash + 1);

        for (int i = 0; i < count; i++) {
            final double angle = this.random.nextDouble() * Math.PI * 2;
            final double out = fx.splashSpeed * (0.5 + this.random.nextDouble());
            // Scaled from this particle's current size, so splashes from a swollen core are
            // larger.
            final float size = this.getQuadSize(0)
                    * (fx.minSplashSize + this.random.nextFloat() * fx.extraSplashSize);

            // Spawned 0.05 above the impact so they don't start touching the surface they hit.
            Minecraft.getInstance().particleEngine.add(new FluidSprayParticle(
                    this.level,
                    this.x, this.y + 0.05, this.z,
                    Math.cos(angle) * out,
                    fx.splashLift * (0.5 + this.random.nextDouble() * 0.5),
                    Math.sin(angle) * out,
                    fx.minSplashLifetime + this.random.nextInt(fx.extraSplashLifetime + 1),
                    rgb, size, Kind.SPLASH, this.emissive, fx));
        }
    }

    @Override
    protected int getLightColor(final float partialTick) {
        return this.emissive ? FULL_BRIGHT : super.getLightColor(partialTick);
    }

    /** Translucent, so alpha blends. */
    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Factory for the registered particle type: a white core particle, once the default effect is loaded. */
    public static ParticleProvider<SimpleParticleType> provider(final SpriteSet spriteSet) {
        return (type, level, x, y, z, vx, vy, vz) -> ready()
                ? new FluidSprayParticle(level, x, y, z, vx, vy, vz, 20, 0xFFFFFF, 0.25f, Kind.CORE, false)
                : null;
    }
}
