// Stand-in for Simulated's sound index: the sounds the mod plays.
package dev.simulated_team.simulated.index;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public enum SimSoundEvents {
    DOCKING_CONNECTOR_DOCKS("docking_connector_docks"),
    ROPE_WINCH_STRETCH("rope_winch_stretch");

    private final SoundEvent event;

    SimSoundEvents(String path) {
        this.event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("simulated", path));
    }

    public SoundEvent event() {
        return this.event;
    }
}
