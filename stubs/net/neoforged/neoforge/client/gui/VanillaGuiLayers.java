// Stand-in for NeoForge's VanillaGuiLayers: names of the vanilla HUD layers.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    /**
     * Only the hotbar is named, so ALL holds one layer; NeoForge lists every vanilla HUD layer.
     */
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");

    /** The vanilla layers in drawing order. */
    public static final List<ResourceLocation> ALL = List.of(HOTBAR);

    private VanillaGuiLayers() {
    }
}
