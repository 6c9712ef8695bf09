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
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A glob of molten fluid thrown from the nozzle. The body is a camera-facing quad that stretches
 * along its on-screen motion; when the {@code SprayEffect} supplies glow and flow sprites, two
 * pulsing layers are drawn over it. Globs that land splash into smaller droplets, and globs that
 * meet water hiss away as steam.
 */
public class MagmaGlobParticle extends TextureSheetParticle {
  private static final float NOZZLE_SIZE = 0.08f;
  private static final float GROW_TICKS = 4f;
  /** Base size spread of a jet glob. */
  private static final float SIZE_SPREAD = 0.45f;
  private static final float EXTRA_SIZE_SPREAD = 0.3f;
  private static final int HISS_STEAM = 3;
  private static final int HISS_SPLASH = 4;

  /** Emissive globs render at full brightness; others use world light. */
  private final boolean emissive;

  /** Fraction of lifetime after which a splash droplet starts fading out. */
  private static final float FADE_FROM = 0.6f;

  /** Glow alpha trough during a glob's pulse, as a fraction of peak. */
  private static final float MIN_GLOW = 0.85f;
  /** Heat pulse speed -- {@code MIN_PULSE + [0,1]*EXTRA_PULSE}, with a per-glob phase offset. */
  private static final float MIN_PULSE = 0.1f;
  private static final float EXTRA_PULSE = 0.12f;
  /** Speed of the blend between the glow and flow layers. */
  private static final float MIN_FLOW = 0.05f;
  private static final float EXTRA_FLOW = 0.07f;
  /** How far the glow layer fades out as the flow layer takes over. */
  private static final float FLOW_BLEND = 0.7f;
  /** Body color: blend from palette[0] toward palette[1], floor plus span by heat. */
  private static final float MIN_BODY_WARMTH = 0.2f;
  private static final float EXTRA_BODY_WARMTH = 0.4f;
  private static final float BODY_BRIGHTNESS = 1.06f;
  /** Glow color: blend from palette[2] toward the peak color, floor by heat. */
  private static final float MIN_GLOW_GOLD = 0.6f;
  private static final float GLOW_BRIGHTNESS = 1.06f;
  /** Extra glow brightness at pulse peak. */
  private static final float PEAK_BRIGHTEN = 0.1f;

  /** Fresh-ejection window of a jet glob: body warmed and glow pushed toward white. */
  private static final float FRESH_TICKS = 6f;
  private static final float FRESH_BODY_WARMTH = 0.35f;
  private static final float FRESH_WHITE = 0.1f;
  private static final float FRESH_BRIGHTEN = 0.1f;

  /** Window over which a jet glob carries the effect's extra fresh stretch. */
  private static final float STRETCH_TICKS = 10f;
  private static final float FULL_STRETCH_SPEED = 0.8f;
  /** How much the width shrinks as the glob elongates. */
  private static final float THINNING = 0.3f;

  /** Max lava pops on a landing. */
  private static final int MAX_POPS = 2;

  private static final int FULL_BRIGHT = 0xF000F0;

  @Nullable
  private TextureAtlasSprite glow;
  @Nullable
  private TextureAtlasSprite flow;

  private final int[] palette;
  /** Sign is a type discriminator: non-negative is a jet glob, negative a splash droplet that
   *  fades out and never splashes again. */
  private final float strength;
  private final float spin;
  private final float pulse;
  private final float phase;
  private final float flowSpeed;
  private final float flowPhase;
  @Nullable
  private final SprayEffect effect;
  private float startSize;
  private float growTicks;

  public MagmaGlobParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, int lifeTime,
                           int[] palette, float scale, float strength) {
    this(level, x, y, z, vx, vy, vz, lifeTime, palette, scale, strength, SprayEffects.builtin("lava"), true);
  }

  public MagmaGlobParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, int lifeTime, int[] palette,
                           float scale, float strength, @Nullable SprayEffect effect,
                           boolean emissive) {
    super(level, x, y, z, vx, vy, vz);
    this.effect = effect;
    this.emissive = emissive;
    // Use the given velocity exactly, without the base class's random jitter.
    this.xd = vx;
    this.yd = vy;
    this.zd = vz;
    // Lifetime is at least one tick, so the fade fraction in tick() never divides by zero.
    this.lifetime = Math.max(1, lifeTime);
    this.gravity = 1f;
    this.friction = 0.98f;
    this.palette = palette;
    this.strength = strength;
    // A jet glob with strength 0.5 gets jitter 0.45 + 0.15 = 0.6, so its size falls between 0.4x
    // and 1.6x scale. Splash droplets (negative strength) keep exactly the given scale.
    float jitter = SIZE_SPREAD + EXTRA_SIZE_SPREAD * Math.max(strength, 0f);
    this.quadSize = strength < 0 ? scale
            : scale * (1f + (random.nextFloat() - 0.5f) * 2f * jitter); // non-negative -> ±jitter
    this.roll = this.oRoll = random.nextFloat() * (float) (Math.PI * 2);
    this.spin = (random.nextFloat() - 0.5f) * 2f * (effect != null ? effect.spin : 0f);
    this.pulse = MIN_PULSE + random.nextFloat() * EXTRA_PULSE;
    this.phase = random.nextFloat() * (float) (Math.PI * 2);
    this.flowSpeed = MIN_FLOW + random.nextFloat() * EXTRA_FLOW;
    this.flowPhase = random.nextFloat() * (float) (Math.PI * 2);
    if (effect != null) {
      // The effect must report at least one shape, because nextInt throws when given zero.
      int shape = random.nextInt(effect.shapes());
      setSprite(effect.body(shape));
      this.glow = effect.glow(shape);
      this.flow = effect.flow(shape);
    }
  }

  /** True once the builtin lava effect resolves; providers check it before constructing. */
  public static boolean ready() {
    return SprayEffects.builtin("lava") != null;
  }

  /** Starts the glob at nozzle size and grows it to full size over {@code GROW_TICKS}. */
  public MagmaGlobParticle squeezed() {
    // Taking the minimum means a glob smaller than the nozzle never starts larger than its full
    // size and shrinks.
    this.startSize = Math.min(NOZZLE_SIZE, this.quadSize);
    this.growTicks = GROW_TICKS;
    return this;
  }

  @Override
  public float getQuadSize(float partialTicks) {
    float lifeProgress = this.age + partialTicks;
    // growTicks stays zero unless squeezed() was called, so an unsqueezed glob has its full size
    // from the first frame.
    if (growTicks <= 0f || lifeProgress >= growTicks) return this.quadSize;
    float t = lifeProgress / growTicks;
    // Ease-out growth 1-(1-t)^2: halfway through the grow window (t = 0.5) the size is already 75%
    // of the way from startSize to full size.
    return Mth.lerp(1f - (1f - t) * (1f - t), startSize, this.quadSize);
  }

  @Override
  public ParticleRenderType getRenderType() {
    return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
  }

  @Override
  public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
    float t = this.age + partialTicks;
    float heat = 0.5f + 0.5f * Mth.sin(t * this.pulse + this.phase); // 0 deepest cool .. 1 peak
    float drift = 0.5f + 0.5f * Mth.sin(t * this.flowSpeed + this.flowPhase);
    // Only jet globs carry the fresh-ejection window.
    boolean jet = strength >= 0f;
    // Fresh falls from 1 at birth to 0 at FRESH_TICKS. At tick 3 it is 0.5.
    float fresh = jet ? Math.max(0f, 1f - t / FRESH_TICKS) : 0f;
    float freshStretch = jet ? Math.max(0f, 1f - t / STRETCH_TICKS) : 0f;
    Vector3f[] corners = corners(camera, partialTicks, freshStretch);

    Vec3 cam = camera.getPosition();
    float x = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cam.x());
    float y = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cam.y());
    float z = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cam.z());

    int light = getLightColor(partialTicks);
    int dark = palette[0];
    int hot = palette[2];
    // The palette needs at least three entries. A fourth entry is an optional peak color, and
    // without it the hot color is reused.
    int peak = palette.length > 3 ? palette[3] : hot;
    // With heat 0.5 the body sits 0.4 of the way from palette[0] to palette[1], and freshness then
    // pulls it toward the hot color.
    int mix = lerp(lerp(dark, palette[1], MIN_BODY_WARMTH + EXTRA_BODY_WARMTH * heat),
            hot, fresh * FRESH_BODY_WARMTH);
    setColor(this, mix, BODY_BRIGHTNESS);
    quad(buffer, sprite, corners, x, y, z, light);

    if (glow != null && flow != null) {
      float baseAlpha = alpha;
      // The glow alpha pulses between 85% and 100% of the particle's current alpha.
      float glowAlpha = baseAlpha * Mth.lerp(heat, MIN_GLOW, 1f);
      int glowColor = lerp(lerp(hot, peak,
              Math.min(1f, MIN_GLOW_GOLD + (1f - MIN_GLOW_GOLD) * heat + fresh)), 0xFFFFFF,
              fresh * FRESH_WHITE);
      setColor(this, glowColor,
              GLOW_BRIGHTNESS + PEAK_BRIGHTEN * heat + FRESH_BRIGHTEN * fresh);
      // The glow and flow layers cross-fade with the drift.
      this.alpha = glowAlpha * (1f - FLOW_BLEND * drift);
      quad(buffer, glow, corners, x, y, z, light);
      this.alpha = glowAlpha * (0.3f + 0.7f * drift);
      quad(buffer, flow, corners, x, y, z, light);
      // Restores alpha because tick() stores the droplet fade there, and the next frame's body
      // quad reads it.
      this.alpha = baseAlpha;
    }
  }

  /** Four corners of the billboard facing the camera, stretched along the on-screen heading and
   *  thinned across it. */
  private Vector3f[] corners(Camera camera, float partialTicks, float freshStretch) {
    Vector3f up = camera.getUpVector();
    Vector3f right = new Vector3f(camera.getLeftVector()).negate();

    // Heading projected into the billboard plane as (right, up) components.
    float vr = (float) (this.xd * right.x() + this.yd * right.y() + this.zd * right.z());
    float vu = (float) (this.xd * up.x() + this.yd * up.y() + this.zd * up.z());
    float screenSpeed = (float) Math.sqrt(vr * vr + vu * vu);
    // Below this speed the heading is undefined, so the quad falls back to the right axis and does
    // not stretch.
    boolean directional = screenSpeed > 1.0E-4f;
    float sr = directional ? vr / screenSpeed : 1f;
    float su = directional ? vu / screenSpeed : 0f;
    // Only moving globs with an effect stretch; fresh jet globs stretch further.
    float stretch = directional && effect != null
            ? (effect.stretch + effect.freshStretch * freshStretch) * Math.min(1f, screenSpeed / FULL_STRETCH_SPEED)
            : 0f;

    float size = getQuadSize(partialTicks);
    float length = size * (1f + stretch);
    // With stretch 1 the quad is twice as long and its width shrinks to size/1.3.
    float minor = size / (1f + THINNING * stretch);
    float angle = Mth.lerp(partialTicks, this.oRoll, this.roll);
    float cos = Mth.cos(angle), sin = Mth.sin(angle);
    float[][] base = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
    Vector3f[] out = new Vector3f[4];
    for (int i = 0; i < 4; i++) {
      // Each corner is rotated by roll, then split into components along and across the heading.
      // Those are scaled by length and minor and rotated back, so the shape stays elongated along
      // the heading whatever the roll is.
      float br = base[i][0] * cos - base[i][1] * sin;
      float bu = base[i][0] * sin + base[i][1] * cos;
      float gr = (br * sr + bu * su) * length;
      float gu = (bu * sr - br * su) * minor;
      float ar = sr * gr - su * gu;
      float au = su * gr + sr * gu;
      out[i] = new Vector3f(right).mul(ar).add(up.x() * au, up.y() * au, up.z() * au);
    }
    return out;
  }

  private void quad(VertexConsumer buffer, TextureAtlasSprite sprite, Vector3f[] corners,
                    float x, float y, float z, int light) {
    // The UV order matches the corner order in corners(): corner (1,-1) maps to (U1,V1).
    float[] u = {sprite.getU1(), sprite.getU1(), sprite.getU0(), sprite.getU0()};
    float[] v = {sprite.getV1(), sprite.getV0(), sprite.getV0(), sprite.getV1()};
    for (int i = 0; i < 4; i++) {
      buffer.addVertex(x + corners[i].x(), y + corners[i].y(), z + corners[i].z())
              .setUv(u[i], v[i]).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }
  }

  @Override
  public AABB getRenderBoundingBox(float partialTicks) {
    // The box is sized for the effect's longest stretch, so culling never clips a stretched glob.
    float reach = getQuadSize(partialTicks) * (1f + (effect != null ? effect.maxStretch() : 0f));
    return new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
  }

  private static void setColor(MagmaGlobParticle particle, int rgb, float boost) {
    particle.setColor(
            Math.min(1f, ((rgb >> 16) & 0xFF) / 255f * boost),
            Math.min(1f, ((rgb >> 8) & 0xFF) / 255f * boost),
            Math.min(1f, (rgb & 0xFF) / 255f * boost));
  }

  private static int lerp(int a, int b, float f) {
    // The channels are blended separately and truncated, and the alpha byte is dropped.
    int r = (int) Mth.lerp(f, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
    int g = (int) Mth.lerp(f, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
    int bl = (int) Mth.lerp(f, a & 0xFF, b & 0xFF);
    return (r << 16) | (g << 8) | bl;
  }

  @Override
  public void tick() {
    // Velocity is captured before super.tick() because a collision zeroes the blocked axis.
    // Comparing before and after detects the hit.
    double pvx = this.xd;
    double pvy = this.yd;
    double pvz = this.zd;
    this.oRoll = this.roll;
    this.roll += this.spin;
    super.tick();
    // super.tick() removes the particle once its age reaches the lifetime.
    if (this.removed) return;

    Vec3 surface = FluidSurface.entered(this.level, xo, yo, zo, x, y, z);

    // Entering water: hiss away as steam.
    if (surface != null
            && this.level.getFluidState(BlockPos.containing(surface.x, surface.y - 0.01, surface.z)).is(FluidTags.WATER)) {
      hiss(surface);
      remove();
      return;
    }
    // Any other fluid: settle on its surface.
    if (surface != null) setPos(surface.x, surface.y, surface.z);

    // Already inside water: puff of smoke and gone.
    BlockPos submerged = BlockPos.containing(x, y, z);
    if (this.level.getFluidState(submerged).is(FluidTags.WATER)) {
      this.level.addParticle(ParticleTypes.LARGE_SMOKE, x, y + 0.1, z, 0, 0.05, 0);
      remove();
      return;
    }

    if (this.strength < 0) {
      float life = (float) this.age / this.lifetime;
      // Past FADE_FROM the alpha falls linearly to zero: at 80% of the lifetime it is 0.5.
      this.alpha = life <= FADE_FROM ? 1f : 1f - (life - FADE_FROM) / (1f - FADE_FROM);
    } else if (this.effect != null && random.nextFloat() < this.effect.smoke) {
      this.level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0.02, 0);
    }

    // Landed: on a fluid surface, on the ground, or stopped by a collision this tick.
    boolean atRest = surface != null
            || this.onGround
            || pvx != 0.0 && this.xd == 0.0
            || pvz != 0.0 && this.zd == 0.0
            || pvy > 0.0 && this.yd == 0.0;
    if (!atRest) return;
    remove();
    // Only jet globs splash. The droplets carry negative strength, so a splash never triggers
    // another splash.
    if (this.strength >= 0) splash();
  }

  /** Steam and fizz where molten fluid meets water. */
  private void hiss(Vec3 at) {
    // A droplet gives one puff of steam and no fizz.
    int steam = this.strength >= 0 ? HISS_STEAM : 1;
    int fizz = this.strength >= 0 ? HISS_SPLASH : 0; // only jet globs fizz
    for (int i = 0; i < steam; i++) {
      this.level.addParticle(i == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CLOUD,
              at.x + (random.nextDouble() - 0.5) * 0.3, at.y + 0.05,
              at.z + (random.nextDouble() - 0.5) * 0.3,
              (random.nextDouble() - 0.5) * 0.04, 0.05 + random.nextDouble() * 0.05,
              (random.nextDouble() - 0.5) * 0.04);
    }
    for (int i = 0; i < fizz; i++) {
      this.level.addParticle(ParticleTypes.SPLASH,
              at.x + (random.nextDouble() - 0.5) * 0.3, at.y + 0.05,
              at.z + (random.nextDouble() - 0.5) * 0.3, 0, 0, 0);
    }
  }

  /**
   * A landing jet glob breaks into a few lava pops and a ring of smaller droplets using the same
   * {@code SprayEffect} and palette, sized and thrown by the effect's splash settings.
   */
  private void splash() {
    SprayEffect spec = this.effect;
    if (spec == null) return;
    // Spawns from 0 to MAX_POPS pops, both ends included.
    int pops = random.nextInt(MAX_POPS + 1);
    for (int i = 0; i < pops; i++) {
      this.level.addParticle(ParticleTypes.LAVA, x, y + 0.05, z, 0, 0, 0);
    }
    // With strength 0.5 the count is minSplash plus half of extraSplash, rounded.
    int drops = spec.minSplash + Math.round(this.strength * spec.extraSplash);
    double speed = spec.splashSpeed + spec.extraSplashSpeed * this.strength; // outward kick
    double lift = spec.splashLift + spec.extraSplashLift * this.strength;    // upward kick
    for (int i = 0; i < drops; i++) {
      double a = random.nextDouble() * Math.PI * 2;
      double v = speed * (0.5 + random.nextDouble() * 0.5);
      // Droplet size is taken relative to the parent's full size, not its grow-in size.
      float size = getQuadSize(0f) * (spec.minSplashSize + random.nextFloat() * spec.extraSplashSize);
      Minecraft.getInstance().particleEngine.add(new MagmaGlobParticle(this.level,
              x, y + 0.05, z,
              Math.cos(a) * v, lift * (0.6 + random.nextDouble() * 0.4), Math.sin(a) * v,
              spec.minSplashLifetime + random.nextInt(spec.extraSplashLifetime + 1),
              this.palette, size, -1f, spec, this.emissive));
    }
  }

  @Override
  protected int getLightColor(float partialTick) {
    return emissive ? FULL_BRIGHT : super.getLightColor(partialTick);
  }

  /** Provider spawning a default lava glob, or nothing until the builtin effect is ready. */
  public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
    return (type, level, x, y, z, vx, vy, vz) -> {
      // Returning null spawns no particle.
      if (!ready()) return null;
      return new MagmaGlobParticle(level, x, y, z, vx, vy, vz,
              20, new int[]{0xCD4509, 0xD5570F, 0xE2892C, 0xEBAF46},
              0.25f, 0.5f);
    };
  }
}
