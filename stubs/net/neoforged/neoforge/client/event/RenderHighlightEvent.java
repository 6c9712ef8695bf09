// Stand-in for NeoForge's RenderHighlightEvent: posted before the block outline is drawn; cancel to hide it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderHighlightEvent extends Event {
    /**
     * Carries nothing here, while NeoForge's Block event exposes the hit result, camera and
     * buffers.
     */
    public static class Block extends RenderHighlightEvent implements ICancellableEvent {
    }
}
