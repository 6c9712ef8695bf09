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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A blob of viscous matter. A blob marked with {@link #squeezed()} starts at
 * the nozzle's size and grows to full size over its first
 * {@link #GROW_TICKS} ticks of flight. The sprite, with an optional gloss
 * layer, is stretched along its velocity, spins or rocks around the camera
 * axis, and is darkened by a random shade.
 * <p>
 * When it hits a fluid surface or a solid block it is removed; primary blobs
 * then burst into a small splash of particles that keep the emitter's colour
 * and spray effect. Splashes and shed droplets carry a negative
 * {@code strength} as a marker and never spawn children of their own.
 */
public class ViscousGlobParticle extends TextureSheetParticle {
    /** The airborne blob keeps at most this much of the nozzle's radius. */
    private static final float NOZZLE_SIZE = 0.08f;
    /** Ticks over which a blob swells from the nozzle radius to full size. */
    private static final float GROW_TICKS = 4f;
    /** Maximum half-spread of the random per-blob size multiplier. */
    private static final float SIZE_SPREAD = 0.3f;
    /** Maximum darkening of a blob at spawn, so clusters show depth. */
    private static final float SHADE_SPREAD = 0.1f;
    /** Age fraction at which the fade-out of splashes starts. */
    private static final float FADE_FROM = 0.6f;
    /** Ticks over which a primary blob's extra fresh stretch fades out. */
    private static final float STRETCH_TICKS = 10f;
    /** Stretch speed passed to the quad builder. */
    private static final float FULL_STRETCH_SPEED = 0.8f;
    /** Lateral thinning of the coat when a blob elongates. */
    private static final float THINNING = 0.3f;
    /** Base rocking amplitude, in radians. */
    private static final float MIN_ROCK = 0.15f;
    /** Per-blob random share added to the base rocking amplitude. */
    private static final float EXTRA_ROCK = 0.15f;
    /** Base rocking speed, in radians per tick. */
    private static final float MIN_ROCK_SPEED = 0.2f;
    /** Per-blob random share added to the rocking speed. */
    private static final float EXTRA_ROCK_SPEED = 0.15f;
    /** Blobs must be older than this many ticks to shed droplets. */
    private static final int SHED_AFTER = 2;
    /** Shed droplet size, as a fraction of the shedding blob's current size. */
    private static final float MIN_SHED_SIZE = 0.25f;
    private static final float EXTRA_SHED_SIZE = 0.15f;

    /** A shed droplet keeps this much of the shedding blob's velocity... */
    private static final double MIN_SHED_KEEP = 0.85;
    private static final double EXTRA_SHED_KEEP = 0.12;
    /** ...plus this much random sideways drift, per axis. */
    private static final double SHED_DRIFT = 0.025;

    /** Fullbright light packed as (block, sky) = (15, 15). */
    private static final int FULL_BRIGHT = (15 << 4) | (15 << 20);

    // Appearance parameters rolled at spawn, frozen for the particle's life.
    private final SprayEffect effect;
    private final int rgb;
    private final boolean emissive;
    private final float shineRed, shineGreen, shineBlue;
    /** The gloss layer for this blob's rolled sprite; may legitimately be absent. */
    @Nullable
    private TextureAtlasSprite gloss;

    private final float strength;
    private final float spin;
    private final float rock;
    private final float rockSpeed;
    private final float rockPhase;

    /** Grow animation: start size and allocated life, captured by {@link #squeezed()}. */
    private float startSize;
    private float growTicks;

    public ViscousGlobParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                               int lifeTicks, int rgb, float size, float strength, SprayEffect effect, boolean emissive) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        // Overwrites the jittered velocity set by the superclass constructor, so blobs fly exactly
        // as launched.
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        // Lifetime is at least 1, so the fade ratio age / lifetime never divides by zero.
        this.lifetime = Math.max(1, lifeTicks);
        this.gravity = 1f;
        this.friction = 0.98f;
        this.effect = effect;
        this.rgb = rgb;
        this.emissive = emissive;
        this.strength = strength;
        // a negative strength marks a splash or shed droplet, which keeps its
        // given size; other blobs get a random size
        this.quadSize = strength < 0f ? size : size * (1f + (this.random.nextFloat() - 0.5f) * 2f * SIZE_SPREAD);
        this.spin = (this.random.nextFloat() - 0.5f) * 2f * effect.spin;
        this.rock = (MIN_ROCK + this.random.nextFloat() * EXTRA_ROCK) * (this.random.nextBoolean() ? 1f : -1f);
        this.rockSpeed = MIN_ROCK_SPEED + this.random.nextFloat() * EXTRA_ROCK_SPEED;
        this.rockPhase = this.random.nextFloat() * Mth.TWO_PI;
        // A rocking blob starts at the same angle rocking(0) gives, so the first tick does not
        // jump.
        this.roll = this.oRoll = effect.rock ? rocking(0) : this.random.nextFloat() * Mth.TWO_PI;
        float shade = 1f - this.random.nextFloat() * SHADE_SPREAD;
        this.setColor(((rgb >> 16) & 0xFF) / 255f * shade,
                      ((rgb >> 8) & 0xFF) / 255f * shade,
                      (rgb & 0xFF) / 255f * shade);
        int shine = effect.shine(rgb);
        this.shineRed = ((shine >> 16) & 0xFF) / 255f;
        this.shineGreen = ((shine >> 8) & 0xFF) / 255f;
        this.shineBlue = (shine & 0xFF) / 255f;
        // effect.shapes() must be at least 1. Body and gloss share the shape index, so the gloss
        // matches its body.
        int shape = this.random.nextInt(effect.shapes());
        this.setSprite(effect.body(shape));
        this.gloss = effect.gloss(shape);
    }

    /** The rocking angle for a given tick; pure, so render and tick agree. */
    private float rocking(int age) {
        return this.rock * Mth.sin(age * this.rockSpeed + this.rockPhase);
    }

    /**
     * Squeeze this blob into the nozzle: it starts at the nozzle's radius (or
     * its own, when already smaller) and grows to full size over
     * {@link #GROW_TICKS} ticks of flight.
     */
    public ViscousGlobParticle squeezed() {
        this.startSize = Math.min(NOZZLE_SIZE, this.quadSize);
        this.growTicks = GROW_TICKS;
        return this;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        float age = this.age + partialTicks;
        // growTicks stays 0 unless squeezed() was called, so such blobs render at full size from
        // the start.
        if (this.growTicks <= 0f || age >= this.growTicks) return this.quadSize;
        float t = age / this.growTicks;
        // Ease-out of 1 - (1 - t)². At t = 0.5 the progress is 0.75: a blob growing from 0.08 to
        // 0.22 is at 0.185.
        return Mth.lerp(1f - (1f - t) * (1f - t), this.startSize, this.quadSize);
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTicks) {
        float age = this.age + partialTicks;
        // splashes get no fresh stretch; primaries lose it over their first ticks of flight
        float fresh = this.strength >= 0f ? Math.max(0f, 1f - age / STRETCH_TICKS) : 0f;
        float stretch = this.effect.stretch + this.effect.freshStretch * fresh;
        float size = getQuadSize(partialTicks);
        float roll = Mth.lerp(partialTicks, this.oRoll, this.roll);
        Vec3 cameraPos = camera.getPosition();
        float ox = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x());
        float oy = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y());
        float oz = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z());
        int light = getLightColor(partialTicks);

        Vector3f[] corners = GlobQuad.corners(camera, this.xd, this.yd, this.zd, size, roll,
                stretch, FULL_STRETCH_SPEED, THINNING);
        GlobQuad.draw(consumer, this.sprite, corners, ox, oy, oz, this.rCol, this.gCol, this.bCol, this.alpha, light);

        TextureAtlasSprite gloss = this.gloss;
        // The sprite set may have no gloss for this shape. The body is then drawn alone.
        if (gloss == null) return;
        // unless the blob rocks, the gloss is drawn unrotated with the same stretch
        Vector3f[] glossCorners = effect.rock
                ? corners
                : GlobQuad.corners(camera, this.xd, this.yd, this.zd, size, 0f, stretch, FULL_STRETCH_SPEED, THINNING);
        // The gloss uses the effect's shine colour, with its opacity scaled by effect.shine.
        GlobQuad.draw(consumer, gloss, glossCorners, ox, oy, oz, this.shineRed, this.shineGreen, this.shineBlue, this.alpha * effect.shine, light);
    }

    @Override
    public AABB getRenderBoundingBox(float partialTicks) {
        // the stretched quad can reach past its nominal size
        float r = getQuadSize(partialTicks) * (1f + this.effect.maxStretch());
        return new AABB(this.x - r, this.y - r, this.z - r, this.x + r, this.y + r, this.z + r);
    }

    @Override
    protected int getLightColor(float partialTick) {
        return this.emissive ? FULL_BRIGHT : super.getLightColor(partialTick);
    }

    /**
     * Moves the blob and removes it once it enters a fluid surface or is
     * stopped by a block; primary blobs then splash.
     */
    @Override
    public void tick() {
        // Velocities are saved before super.tick() moves the blob. A component that was nonzero
        // and is now exactly zero is read below as a block stopping the move on that axis.
        double lastXd = this.xd, lastYd = this.yd, lastZd = this.zd;
        this.oRoll = this.roll;
        // super.tick() increments age, so rocking(age + 1) is the angle for the tick being
        // entered. oRoll and roll then bracket the tick, and render interpolates between them.
        this.roll = this.effect.rock ? rocking(this.age + 1) : this.roll + this.spin;
        super.tick();
        // super.tick() removes the particle when its lifetime runs out. Such a blob never
        // splashes.
        if (this.removed) return;
        if (this.strength < 0f) {
            // splashes fade out over the last part of their life
            float life = (float) this.age / this.lifetime;
            // Example: with the fade starting at 0.6 of life, alpha is 0.5 at 0.8 and 0 at the
            // end.
            this.alpha = life <= FADE_FROM ? 1f : 1f - (life - FADE_FROM) / (1f - FADE_FROM);
        } else if (this.age > SHED_AFTER && this.random.nextFloat() < this.effect.shed) {
            shedDroplet();
        }
        // Tests the segment moved this tick, from the old position to the new one.
        Vec3 hitFluid = FluidSurface.entered(this.level, this.xo, this.yo, this.zo, this.x, this.y, this.z);
        if (hitFluid != null) {
            // snap to the fluid surface the move crossed
            setPos(hitFluid.x, hitFluid.y, hitFluid.z);
        }
        boolean hitSolid = this.onGround
                || (lastXd != 0.0D && this.xd == 0.0D)
                || (lastZd != 0.0D && this.zd == 0.0D)
                || (lastYd > 0.0D && this.yd == 0.0D);
        if (hitFluid == null && !hitSolid) return;
        remove();
        // Only primaries splash. Every child gets strength -1, so splashes never cascade.
        if (this.strength >= 0f) splat();
    }

    /** Trails a smaller droplet that keeps most of this blob's velocity. */
    private void shedDroplet() {
        double keep = MIN_SHED_KEEP + this.random.nextDouble() * EXTRA_SHED_KEEP;
        // The droplet's size scales with the blob's current size, including any growth still under
        // way.
        float size = getQuadSize(0f) * (MIN_SHED_SIZE + this.random.nextFloat() * EXTRA_SHED_SIZE);
        // The droplet lives out the blob's remaining life, but never less than 4 ticks.
        Minecraft.getInstance().particleEngine.add(new ViscousGlobParticle(
                this.level, this.x, this.y, this.z,
                this.xd * keep + (this.random.nextDouble() - 0.5D) * 2D * SHED_DRIFT,
                this.yd * keep + (this.random.nextDouble() - 0.5D) * 2D * SHED_DRIFT,
                this.zd * keep + (this.random.nextDouble() - 0.5D) * 2D * SHED_DRIFT,
                Math.max(4, this.lifetime - this.age), this.rgb, size, -1f, this.effect, this.emissive));
    }

    /** Burst on impact: droplets with the emitter's colour and spray. */
    private void splat() {
        SprayEffect effect = this.effect;
        // Example: minSplash 3, extraSplash 4 and strength 0.5 give 5 droplets.
        int count = effect.minSplash + Math.round(this.strength * effect.extraSplash);
        double splashSpeed = effect.splashSpeed + effect.extraSplashSpeed * this.strength;
        double splashLift = effect.splashLift + effect.extraSplashLift * this.strength;
        for (int i = 0; i < count; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2D;
            // Each droplet gets between half and all of the splash speed.
            double speed = splashSpeed * (0.5D + this.random.nextDouble() * 0.5D);
            float size = getQuadSize(0f) * (effect.minSplashSize + this.random.nextFloat() * effect.extraSplashSize);
            // Droplets spawn 0.05 above the impact point.
            Minecraft.getInstance().particleEngine.add(new ViscousGlobParticle(
                    this.level, this.x, this.y + 0.05D, this.z,
                    Math.cos(angle) * speed, splashLift * (0.6D + this.random.nextDouble() * 0.4D), Math.sin(angle) * speed,
                    effect.minSplashLifetime + this.random.nextInt(effect.extraSplashLifetime + 1), this.rgb, size, -1f,
                    effect, this.emissive));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent, because splashes fade their alpha and the gloss is drawn partly
        // transparent.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet spriteSet) {
        return (type, level, x, y, z, dx, dy, dz) -> {
            SprayEffect effect = SprayEffects.builtin("honey");
            // When the builtin effect is missing, no particle is made.
            if (effect == null) return null;
            // The white tint leaves the sprite colours unchanged apart from the random shade.
            return new ViscousGlobParticle(level, x, y, z, dx, dy, dz, 20, 0xFFFFFF, 0.22f, 0.5f, effect, false);
        };
    }
}
