package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The rush of air into a funnel's mouth while it is pulling. Its volume falls off by hand with the
 * listener's distance outside the funnel's field.
 */
public final class FunnelAirSound extends AbstractTickableSoundInstance {

    /** One sound per funnel. */
    private static final Map<FunnelAttachmentBlockEntity, FunnelAirSound> PLAYING = new WeakHashMap<>();

    /** Fade a mouth out rather than cutting it off, so a funnel blinking isn't a sound blinking. */
    private static final float FADE_STEP = 0.1f;
    /** Ticks without a request before the sound starts fading out. */
    private static final int LINGER = 2;
    /** Distance outside the field at which the sound has fallen silent. */
    private static final double HEARING = 10.0;

    /**
     * Held strongly by this sound, and checked each tick for removal.
     */
    private final FunnelAttachmentBlockEntity funnel;

    /** The funnel's field as last given: mouth position, facing, reach and cone shape. */
    private Vec3 mouth = Vec3.ZERO;
    /**
     * Until place() is called the field points straight up from the origin.
     */
    private Vec3 facing = new Vec3(0, 1, 0);
    private double reach;
    private double tipRadius;
    private double spread;

    /** Requested volume. */
    private float loudness;

    /**
     * Multiplier from 0 to 1, moved by FADE_STEP each tick, so a full fade takes 10 ticks.
     */
    private float fade;

    /** Ticks since {@link #keepPlaying} was last called for this funnel. */
    private int sinceRequested;

    private FunnelAirSound(final FunnelAttachmentBlockEntity funnel) {
        super(SoundEvents.ELYTRA_FLYING, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.funnel = funnel;
        this.looping = true;
        this.delay = 0;
        this.volume = 0;
        // Relative with no attenuation: the engine applies no distance falloff, and tick() sets
        // the volume instead.
        this.relative = true;
        this.attenuation = Attenuation.NONE;
    }

    /** Starts or refreshes the sound for this funnel. */
    public static void keepPlaying(final FunnelAttachmentBlockEntity funnel,
                                   final Vec3 mouth, final Vec3 facing,
                                   final double reach, final double tipRadius, final double spread,
                                   final float loudness) {
        // Entries whose sound the engine no longer plays are dropped, so their funnels can be collected.
        PLAYING.values().removeIf(playing -> !Minecraft.getInstance().getSoundManager().isActive(playing));
        FunnelAirSound sound = PLAYING.get(funnel);
        // A stopped instance is never reused; a new one replaces it in the map.
        if (sound == null || sound.isStopped()) {
            sound = new FunnelAirSound(funnel);
            PLAYING.put(funnel, sound);
            // The field is set before the sound manager gets the instance, so its first tick
            // measures from the real mouth.
            sound.place(mouth, facing, reach, tipRadius, spread);
            Minecraft.getInstance().getSoundManager().play(sound);
        }
        sound.place(mouth, facing, reach, tipRadius, spread);
        sound.loudness = loudness;
        sound.sinceRequested = 0;
    }

    private void place(final Vec3 mouth, final Vec3 facing, final double reach,
                       final double tipRadius, final double spread) {
        this.mouth = mouth;
        this.facing = facing;
        this.reach = reach;
        this.tipRadius = tipRadius;
        this.spread = spread;
    }

    /** Distance from the point to the field's cone, zero inside it. */
    private double distanceOutside(final Vec3 at) {
        final Vec3 to = at.subtract(this.mouth);
        // The projection is clamped to [0, reach], so points behind the mouth or past the reach
        // are measured to the cone's end. This is a distance in blocks only if facing is unit
        // length.
        final double along = Math.max(0, Math.min(this.reach, to.dot(this.facing)));
        final double radial = to.subtract(this.facing.scale(along)).length();
        // Cone radius grows with distance along the axis. With tipRadius 0.5, spread 0.3 and along
        // 4, the radius is 1.7, so a radial distance of 3 is 1.3 outside.
        return Math.max(0, radial - (this.tipRadius + along * this.spread));
    }

    @Override
    public boolean canStartSilent() {
        // Starts at zero volume and fades in.
        return true;
    }

    @Override
    public void tick() {
        // Stays wanted on the ticks where the counter reads 0, 1 or 2, so fading starts on the
        // third tick after the last request.
        final boolean wanted = !this.funnel.isRemoved() && this.sinceRequested++ <= LINGER;

        this.fade = wanted ? Math.min(1, this.fade + FADE_STEP) : Math.max(0, this.fade - FADE_STEP);
        if (!wanted && this.fade <= 0) {
            // Removes the entry only if it still maps to this instance, so a replacement sound is
            // kept.
            PLAYING.remove(this.funnel, this);
            this.stop();
            return;
        }

        // The sound is relative and unattenuated, so distance falloff is computed here from the camera.
        final Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Linear falloff reaching zero at HEARING, squared below. At 5 blocks outside, the factor
        // is 0.5 and the volume is a quarter.
        final double falloff = Math.max(0, 1 - this.distanceOutside(listener) / HEARING);
        this.volume = (float) (this.loudness * this.fade * falloff * falloff);
    }
}
