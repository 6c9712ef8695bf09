// Stand-in for Minecraft's SoundType: the sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, "intentionally_empty", "intentionally_empty", "intentionally_empty", "intentionally_empty", "intentionally_empty");
    public static final SoundType STONE = of("stone");
    public static final SoundType COPPER = of("copper");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    private static SoundType of(String name) {
        String p = "block." + name + ".";
        return new SoundType(1.0F, 1.0F, p + "break", p + "step", p + "place", p + "hit", p + "fall");
    }

    private SoundType(float volume, float pitch, String breakSound, String stepSound, String placeSound, String hitSound, String fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = event(breakSound);
        this.stepSound = event(stepSound);
        this.placeSound = event(placeSound);
        this.hitSound = event(hitSound);
        this.fallSound = event(fallSound);
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
