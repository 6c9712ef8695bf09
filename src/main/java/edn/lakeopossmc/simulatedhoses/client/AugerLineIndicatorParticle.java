/*
 * Spawns a glitter particle that orbits an axis while drifting along it, then every tick advances
 * its age, swaps the glitter frame, fades and tints it late in life, eases its radius and
 * recomputes its position. The constructor and tick both depend on place(), which derives the
 * position from age, lifetime and the shared animation clock rather than from velocity.
 */
package edn.lakeopossmc.simulatedhoses.client;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A glitter particle that orbits an axis: placed by angle around the axis, its radius eased
 * toward the target radius each tick, travelling along the axis over its lifetime, and tinted
 * from a white blend toward the given colour as it fades out.
 */
public class AugerLineIndicatorParticle extends TextureSheetParticle {

    /** Vanilla glitter sprites, last frame first. */
    private static final ResourceLocation[] FRAMES = {
            ResourceLocation.withDefaultNamespace("glitter_7"), ResourceLocation.withDefaultNamespace("glitter_6"),
            ResourceLocation.withDefaultNamespace("glitter_5"), ResourceLocation.withDefaultNamespace("glitter_4"),
            ResourceLocation.withDefaultNamespace("glitter_3"), ResourceLocation.withDefaultNamespace("glitter_2"),
            ResourceLocation.withDefaultNamespace("glitter_1"), ResourceLocation.withDefaultNamespace("glitter_0")};

    /**
     * Resolved once per particle from the particle atlas, in FRAMES order, so index 0 is
     * glitter_7.
     */
    private final TextureAtlasSprite[] sprites = sprites();

    private final Vector3f origin, axis, side;
    private final float travel, radius2, angleOffset, speed, fadeR, fadeG, fadeB;
    private float radius;

    public AugerLineIndicatorParticle(ClientLevel level, Vector3fc origin, Vector3fc axis, Vector3fc side,
            float travel, int color, float speed, float radius, float radius2, float angleOffset, int lifeSpan) {
        super(level, origin.x(), origin.y(), origin.z());
        this.origin = new Vector3f(origin);
        this.axis = new Vector3f(axis);
        this.side = new Vector3f(side);
        this.travel = travel;
        this.radius = radius;
        this.radius2 = radius2;
        this.angleOffset = angleOffset;
        this.speed = speed;
        this.xd = this.yd = this.zd = 0;
        this.hasPhysics = false;
        this.quadSize *= 0.75f;
        // Adds 0 to 31 extra ticks so particles spawned together do not all expire together.
        this.lifetime = lifeSpan + this.random.nextInt(32);
        this.fadeR = ((color >> 16) & 0xFF) / 255f;
        this.fadeG = ((color >> 8) & 0xFF) / 255f;
        this.fadeB = (color & 0xFF) / 255f;
        // Start halfway between white and the tint.
        setColor((fadeR + 1f) / 2f, (fadeG + 1f) / 2f, (fadeB + 1f) / 2f);
        setSprite(sprites[0]);
        // Copying the placed position into the previous position keeps the first rendered frame
        // from interpolating from the raw origin.
        place();
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    private static TextureAtlasSprite[] sprites() {
        AbstractTexture atlas = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        TextureAtlasSprite[] out = new TextureAtlasSprite[FRAMES.length];
        for (int i = 0; i < FRAMES.length; i++)
            out[i] = ((TextureAtlas) atlas).getSprite(FRAMES[i]);
        return out;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        // Steps through all eight frames over the lifetime; with lifetime 40 and age 20 the index
        // is 20*7/40 = 3, which is glitter_4.
        setSprite(sprites[Math.min(sprites.length - 1, age * (sprites.length - 1) / lifetime)]);
        if (age > lifetime / 2) {
            // Alpha drops linearly from the half-life mark; with lifetime 40, age 30 gives 1 -
            // 10/40 = 0.75 and age 40 gives 0.5.
            setAlpha(1f - ((float) age - lifetime / 2) / lifetime);
            // Each tick closes 20% of the remaining gap to the tint, so the colour converges
            // without overshooting.
            rCol += (fadeR - rCol) * 0.2f;
            gCol += (fadeG - gCol) * 0.2f;
            bCol += (fadeB - bCol) * 0.2f;
        }
        radius += (radius2 - radius) * 0.1f;
        place();
    }

    // Position along the axis by age/lifetime, plus an orbiting radial offset.
    private void place() {
        float time = AnimationTickHolder.getTicks(level);
        // The subtracted term grows as age squared over lifetime, so the orbit's angular rate
        // falls from speed at birth to zero at age equal to lifetime.
        float angle = (time * speed % 360) - (speed / 2f) * age * ((float) age / lifetime);
        // The offset is a fraction of a full turn, so 0.25 shifts the start by 90 degrees.
        angle += angleOffset * 360f;
        Vector3f r = new Vector3f(side).mul(radius)
                .rotate(new Quaternionf().rotationAxis((float) Math.toRadians(angle), axis));
        // Reaches the full travel distance when age equals lifetime.
        float along = travel * age / lifetime;
        x = origin.x + r.x + axis.x * along;
        y = origin.y + r.y + axis.y * along;
        z = origin.z + r.z + axis.z * along;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public int getLightColor(float partialTick) {
        // Packed block and sky light of 15 each, so the particle renders at full brightness
        // regardless of its surroundings.
        return 0xF000F0;
    }
}
