package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A blob of sprayed fluid: it flies ballistically, spins and, once it hits something, bursts into smaller
 * splash drops when it has a {@link SprayEffect}. Splash drops (negative strength) fade out near the end of
 * their life instead.
 * <p>
 * With an effect, the body and its shine sprite are picked from the effect's shapes; without one the drop
 * keeps its default sprite and gets the plain gloss as its shine tint.
 */
public class PaintGlobParticle extends TextureSheetParticle {

    /** Base sizes for jet and spill blobs, and how much they grow with the given fraction. */
    private static final float JET_SIZE = 0.22F, SPILL_SIZE = 0.18F, FLOW_GROWTH = 0.9F;
    /** Per-blob size spread around the given size: blobs come out in different sizes instead of one disc copied down a whole stream. */
    private static final float SIZE_SPREAD = 0.45F, EXTRA_SIZE_SPREAD = 0.3F;
    /** Half the blobs are opaque; the rest get a random alpha between {@link #MIN_ALPHA} and {@link #MAX_THIN_ALPHA}. */
    private static final float SOLID_CHANCE = 0.5F, MIN_ALPHA = 0.35F, MAX_THIN_ALPHA = 0.8F;
    /** Fraction of its life after which a splash drop starts to fade out. */
    private static final float FADE_FROM = 0.6F;
    /** Squeezed blobs are born no larger than this and grow to full size. */
    private static final float NOZZLE_START = 0.07F;
    /** Ticks until a squeezed blob reaches its full size. */
    private static final float GROW_TICKS = 4F;
    /**
     * Packed light with block and sky light both at the maximum of 15, so the drop ignores the
     * light around it.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** The effect this drop renders as, or {@code null} for a plain drop. */
    private final @Nullable SprayEffect effect;
    /** Whether the drop renders at full brightness regardless of the light around it. */
    private final boolean emissive;
    /** The sheen sprite drawn over the body in {@link #render}, or {@code null} without an effect. */
    private @Nullable TextureAtlasSprite shine;
    /** The sheen's tint - {@link SprayEffect#shine} of the fluid colour, or the plain gloss. */
    private final float shineRed, shineGreen, shineBlue;
    /** How strong this drop is; a negative value marks a splash drop. */
    private final float strength;
    /** Roll added per tick ({@link SprayEffect#spin} times a random factor) - 0 without an effect. */
    private final float spin;
    /** The alpha the drop starts with; splash drops fade from it. */
    private final float baseAlpha;
    /** Size a squeezed blob starts at and how many ticks it takes to grow; 0 ticks skips the growing. See {@link #squeezed()}. */
    private float startSize, growTicks;

    /**
     * Plain constructor: uses the builtin paint effect and is never emissive. The builtin lookup
     * can be null (see ready()), and then this is a plain drop with no burst.
     */
    public PaintGlobParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                             int lifetime, int tint, float size, float strength) {
        this(level, x, y, z, vx, vy, vz, lifetime, tint, size, strength,
            SprayEffects.builtin("paint"), false);
    }

    public PaintGlobParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                             int lifetime, int tint, float size, float strength, @Nullable SprayEffect effect, boolean emissive) {
        super(level, x, y, z, vx, vy, vz);
        this.effect = effect;
        this.emissive = emissive;
        // The super constructor randomises the velocity it is given, so the exact spray velocity
        // is set again here.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;

        this.lifetime = lifetime;
        // Full particle gravity, and 2% of the speed lost each tick.
        this.gravity = 1.0F;
        this.friction = 0.98F;
        this.strength = strength;
        /* Splash drops (negative strength) keep the size they're given; other blobs get a random spread
         * around it that widens with strength. */
        float amplify = SIZE_SPREAD + EXTRA_SIZE_SPREAD * Math.max(strength, 0f);
        // Example: strength 1 gives amplify 0.75, so the size is scaled by a factor from 0.25 up
        // to 1.75. Strength 0 gives a factor from 0.55 up to 1.45.
        this.quadSize = strength < 0f ? size : size * (1f + (this.random.nextFloat() - 0.5f) * 2f * amplify);
        this.roll = this.oRoll = this.random.nextFloat() * Mth.TWO_PI;
        this.baseAlpha = this.random.nextFloat() < SOLID_CHANCE
            ? 1f
            : MIN_ALPHA + this.random.nextFloat() * (MAX_THIN_ALPHA - MIN_ALPHA);
        this.alpha = this.baseAlpha;
        // Spin per tick is uniform in plus or minus effect.spin. Without an effect it is always 0.
        this.spin = (this.random.nextFloat() - 0.5f) * 2f * (effect != null ? effect.spin : 0f);
        // tint is 0xRRGGBB. Any alpha byte is ignored, because alpha comes from baseAlpha.
        this.setColor((tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f);
        int sheen = effect != null ? effect.shine(tint) : DyeFluidsClient.gloss(tint);
        this.shineRed = (sheen >> 16 & 255) / 255f;
        this.shineGreen = (sheen >> 8 & 255) / 255f;
        this.shineBlue = (sheen & 255) / 255f;

        /* Bodies and shines share indices, so one pick keeps a shine matched to its body. */
        if (effect != null) {
            // effect.shapes() must be positive, since nextInt rejects a bound of 0.
            int shape = this.random.nextInt(effect.shapes());
            this.setSprite(effect.body(shape));
            this.shine = effect.gloss(shape);
        }
    }

    /** Draws the shine as a second quad over the body, then restores the body's sprite and colour. */
    @Override
    public void render(VertexConsumer builder, Camera camera, float partialTick) {
        super.render(builder, camera, partialTick);
        if (this.shine == null) return;
        // super.render reads sprite, colour and alpha from these fields. They are saved here and
        // restored below, or the body would be drawn with the shine's look on later frames.
        TextureAtlasSprite body = this.sprite;
        float r = this.rCol, g = this.gCol, b = this.bCol, a = this.alpha;
        this.sprite = this.shine;
        /* the shine tint, with the body's alpha scaled by the effect's shine strength */
        this.setColor(this.shineRed, this.shineGreen, this.shineBlue);
        this.alpha = a * (this.effect != null ? this.effect.shine : 1f);
        super.render(builder, camera, partialTick);
        this.sprite = body;
        this.setColor(r, g, b);
        this.alpha = a;
    }

    /** Makes this blob emerge from the nozzle: instead of appearing at full size, it's born at most
     * {@link #NOZZLE_START} big and swells out over {@link #GROW_TICKS} ticks. */
    public PaintGlobParticle squeezed() {
        // A blob already smaller than NOZZLE_START starts at its own size, so it never grows.
        this.startSize = Math.min(NOZZLE_START, this.quadSize);
        this.growTicks = GROW_TICKS;
        return this;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Example: growTicks 4 at age 2 gives t = 0.5, so the size is 1 - 0.25 = 75% of the way
        // from startSize to quadSize.
        float t = this.age + partialTicks;
        // growTicks stays 0 unless squeezed() was called, so most blobs skip this easing.
        if (this.growTicks <= 0f || t >= this.growTicks) return this.quadSize;
        /* Eased out so it races out of the neck and settles, rather than swelling at constant speed. */
        t /= this.growTicks;
        return this.startSize + (this.quadSize - this.startSize) * (1f - (1f - t) * (1f - t));
    }

    /** The blob size for a jet, growing with {@code fraction}. */
    public static float jetSize(double fraction) {
        // Example: fraction 0.5 gives 0.22 * 1.45 = 0.319.
        return JET_SIZE * (1f + FLOW_GROWTH * (float) fraction);
    }

    /** The blob size for a spill, growing with {@code fraction}. */
    public static float spillSize(double fraction) {
        return SPILL_SIZE * (1f + FLOW_GROWTH * (float) fraction);
    }

    /** Whether the builtin {@code paint} effect is available. */
    public static boolean ready() {
        return SprayEffects.builtin("paint") != null;
    }

    /** Provider for the plain particle type: a white jet blob, or nothing while the builtin effect isn't available. */
    public static ParticleProvider<SimpleParticleType> provider(SpriteSet spriteSet) {
        return (type, level, x, y, z, vx, vy, vz) -> {
            if (!ready()) return null;
            // A 20-tick white blob at mid flow, with strength 0.5 so it bursts on impact.
            return new PaintGlobParticle(level, x, y, z, vx, vy, vz, 20, 0xFFFFFF,
                jetSize(0.5), 0.5f);
        };
    }

    @Override
    protected int getLightColor(float partialTick) {
        return this.emissive ? FULL_BRIGHT : super.getLightColor(partialTick);
    }

    @Override
    public void tick() {
        // The velocity from before the move is kept because a move that is blocked zeroes that
        // axis. A non-zero value that turns to zero marks a hit.
        double prevDx = this.xd, prevDy = this.yd, prevDz = this.zd;
        // oRoll is saved before spinning so render can interpolate between the two rolls.
        this.oRoll = this.roll;
        this.roll += this.spin;
        super.tick();
        /* Splash drops (negative strength) fade out over the end of their life. */
        if (this.strength < 0f) {
            // Example: lifetime 20 and age 16 give t = 0.8, so alpha = base * (1 - 0.2 / 0.4) =
            // half of base.
            float t = (float) this.age / this.lifetime;
            this.alpha = t <= FADE_FROM ? this.baseAlpha : this.baseAlpha * (1f - (t - FADE_FROM) / (1f - FADE_FROM));
        }
        /* A drop that crossed a fluid surface this tick is put on that surface and counts as a hit. */
        Vec3 plunge = FluidSurface.entered(this.level, this.xo, this.yo, this.zo, this.x, this.y, this.z);
        if (plunge != null) this.setPos(plunge.x, plunge.y, plunge.z);
        boolean collided = plunge != null || this.onGround
            || (prevDx != 0 && this.xd == 0) || (prevDz != 0 && this.zd == 0) || (prevDy > 0 && this.yd == 0);
        // A drop that super.tick removed for age does not burst.
        if (!this.removed && collided) {
            this.remove();
            /* Splash drops and drops without an effect just vanish; the rest burst into splash drops. */
            if (this.strength >= 0f && this.effect != null) {
                SprayEffect spec = this.effect;
                int tint = (int) (this.rCol * 255) << 16 | (int) (this.gCol * 255) << 8 | (int) (this.bCol * 255);
                // Count = minSplash + round(strength * extraSplash). For example 3 + round(0.5 *
                // 4) = 5.
                int count = spec.minSplash + Math.round(this.strength * spec.extraSplash);
                double speed = spec.splashSpeed + spec.extraSplashSpeed * this.strength;
                double up = spec.splashLift + spec.extraSplashLift * this.strength;
                for (int i = 0; i < count; i++) {
                    double angle = this.random.nextDouble() * Math.PI * 2;
                    double out = speed * (0.5 + this.random.nextDouble() * 0.5);
                    // Uses the current grown size, so a squeezed blob that hits early makes
                    // smaller splashes.
                    float size = this.getQuadSize(0f) * (spec.minSplashSize + this.random.nextFloat() * spec.extraSplashSize);
                    /* spawn just above the impact point; an emissive drop's splashes are emissive too */
                    Minecraft.getInstance().particleEngine.add(new PaintGlobParticle(
                        this.level, this.x, this.y + 0.05, this.z,
                        Math.cos(angle) * out, up * (0.6 + this.random.nextDouble() * 0.4), Math.sin(angle) * out,
                        spec.minSplashLifetime + this.random.nextInt(spec.extraSplashLifetime + 1), tint, size, -1f, spec, this.emissive));
                }
            }
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
