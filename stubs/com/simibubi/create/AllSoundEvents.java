// Stand-in for Create's AllSoundEvents: the Create sounds this mod plays, each with its sound event.
package com.simibubi.create;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class AllSoundEvents {

    public static final SoundEntry DENY = new SoundEntry("deny", SoundSource.BLOCKS);
    public static final SoundEntry STEAM = new SoundEntry("steam", SoundSource.NEUTRAL);
    public static final SoundEntry FUNNEL_FLAP = new SoundEntry("funnel_flap", SoundSource.BLOCKS);
    public static final SoundEntry FWOOMP = new SoundEntry("fwoomp", SoundSource.PLAYERS);
    public static final SoundEntry POTATO_HIT = new SoundEntry("potato_hit", SoundSource.PLAYERS);

    public static class SoundEntry {
        private final SoundEvent event;
        private final SoundSource category;

        public SoundEntry(String name, SoundSource category) {
            // The event is made but never put in the sound event registry, whereas Create
            // registers each of its sounds.
            this.event = SoundEvent.createVariableRangeEvent(Create.asResource(name));
            this.category = category;
        }

        public SoundEvent getMainEvent() {
            return event;
        }

        public void play(Level world, @Nullable Player entity, Vec3 pos, float volume, float pitch) {
            play(world, entity, pos.x, pos.y, pos.z, volume, pitch);
        }

        public void play(Level world, @Nullable Player entity, double x, double y, double z, float volume, float pitch) {
            world.playSound(entity, x, y, z, event, category, volume, pitch);
        }
    }
}
