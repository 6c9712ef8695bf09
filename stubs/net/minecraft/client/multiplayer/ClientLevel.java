// Stand-in for Minecraft's ClientLevel: the client's copy of the world; particles and local sounds go to the client engines.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player player : super.players())
            if (player instanceof AbstractClientPlayer clientPlayer) out.add(clientPlayer);
        return out;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        super.playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay);
        // The sound manager gets the sound at once whatever distanceDelay says, unlike Minecraft,
        // which plays a far sound with a delay that grows with its distance from the camera.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    /** One client tick of the world: game time, block entity tickers and entities. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
        tickEntities();
    }
}
