// Stand-in for NeoForge's RegisterGuiLayersEvent: orders named GUI layers among the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Vanilla layers are seeded as named empty draws, so only their order counts; this stub lacks
 * NeoForge's registerBelow and registerAboveAll.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Layer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<Layer> layers;

    public RegisterGuiLayersEvent(List<ResourceLocation> vanillaLayers) {
        this.layers = new ArrayList<>();
        for (ResourceLocation name : vanillaLayers) layers.add(new Layer(name, (graphics, delta) -> { }));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(0, new Layer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(other)) {
                layers.add(i + 1, new Layer(id, layer));
                return;
            }
        }
        throw new IllegalArgumentException("Attempted to order against an unregistered layer " + other);
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
