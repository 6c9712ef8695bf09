package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.HoseSoundEvents;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The looping clog sound of a jammed funnel. One sound plays per funnel; each request keeps it
 * going, and once requests stop it fades out and retires itself (also when the funnel is removed).
 */
public final class FunnelClogSound extends AbstractTickableSoundInstance {

    /** one sound per funnel; sounds the engine no longer plays are pruned from it on each request. */
    private static final Map<FunnelAttachmentBlockEntity, FunnelClogSound> PLAYING = new WeakHashMap<>();

    /** quiet — a readout, not an alarm; distance attenuation does the rest. */
    private static final float VOLUME = 0.3F;
    /** Fade change per tick, both in and out. */
    private static final float FADE_STEP = 0.2F;
    /** Ticks without a request tolerated before fading out. */
    private static final int LINGER = 2;

    /**
     * The funnel is the map key, and it is polled each tick for removal.
     */
    private final FunnelAttachmentBlockEntity funnel;
    /**
     * Runs 0..1 and scales VOLUME.
     */
    private float fade;
    /**
     * Ticks since the last keepPlaying call. It is reset to 0 on each request.
     */
    private int sinceRequested;

    private FunnelClogSound(FunnelAttachmentBlockEntity funnel) {
        super(HoseSoundEvents.FUNNEL_CLOG.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.funnel = funnel;
        this.looping = true;
        this.delay = 0;
        // The sound starts silent and fades in through tick, which is why canStartSilent returns
        // true.
        this.volume = 0F;
        this.relative = false; // positioned in the world, attenuated with distance
    }

    /** Keeps this funnel's sound playing: moves it to the given point and re-arms the fade,
     *  starting a new one only when none is playing for it. */
    public static void keepPlaying(FunnelAttachmentBlockEntity funnel, Vec3 center) {
        // A sound the engine stopped never ticks again, so its entry would keep its funnel alive.
        PLAYING.values().removeIf(playing -> !Minecraft.getInstance().getSoundManager().isActive(playing));
        FunnelClogSound existing = PLAYING.get(funnel);
        // A sound that was stopped but is still mapped is replaced, never restarted.
        if (existing == null || existing.isStopped()) {
            existing = new FunnelClogSound(funnel);
            existing.moveTo(center);
            // The sound is put in the map before it plays, so a request arriving during play finds
            // it.
            PLAYING.put(funnel, existing);
            Minecraft.getInstance().getSoundManager().play(existing);
        }
        existing.moveTo(center); // follow the block if it moves
        existing.sinceRequested = 0;
    }

    private void moveTo(Vec3 point) {
        this.x = point.x;
        this.y = point.y;
        this.z = point.z;
    }

    @Override
    public boolean canStartSilent() {
        return true; // starts at zero volume and fades in
    }

    @Override
    public void tick() {
        // still wanted while requests keep arriving within LINGER ticks
        boolean jammed = !this.funnel.isRemoved() && this.sinceRequested++ <= LINGER;
        // sinceRequested is post-incremented, so with LINGER 2 the sound stays jammed for 3 ticks
        // after a request. At 0.2 per tick a full fade in or out takes 5 ticks.
        this.fade = jammed ? Math.min(1F, this.fade + FADE_STEP) : Math.max(0F, this.fade - FADE_STEP);
        if (!jammed && this.fade <= 0F) {
            // retire fully; a later request starts a new sound
            PLAYING.remove(this.funnel, this);
            this.stop();
            return;
        }
        // Example: at fade 0.6 the volume is 0.3 × 0.6 = 0.18.
        this.volume = VOLUME * this.fade;
    }
}
