// Stand-in for Minecraft's ClientboundStopSoundPacket: which sound to stop, in which source.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Unlike Minecraft's packet, this stub has no getSource accessor and cannot be written, read or
 * handled.
 */
public class ClientboundStopSoundPacket implements Packet<Object> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    public ResourceLocation getName() { return name; }
}
