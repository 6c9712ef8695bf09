// Stand-in for Minecraft's SoundType: the sounds a block makes (only the place sound is asked for).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = new SoundType("intentionally_empty");
    public static final SoundType STONE = new SoundType("block.stone.place");
    public static final SoundType COPPER = new SoundType("block.copper.place");
    public static final SoundType NETHERITE_BLOCK = new SoundType("block.netherite_block.place");

    private final SoundEvent placeSound;

    private SoundType(String placeSound) {
        this.placeSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(placeSound));
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
