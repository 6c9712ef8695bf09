// Stand-in for Minecraft's GameEvent: a vibration-producing event kind (nothing listens here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(int notificationRadius) {
    /**
     * Unregistered direct holder here, unlike Minecraft.
     */
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent(16));
}
