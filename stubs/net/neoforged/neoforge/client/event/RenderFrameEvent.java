// Stand-in for NeoForge's RenderFrameEvent: posted before and after each drawn frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Neither phase carries the frame's partial tick here.
 */
public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {
    }

    public static class Post extends RenderFrameEvent {
    }
}
