// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public void closeContainer() {
        // Nothing is sent to a server, unlike Minecraft's.
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
