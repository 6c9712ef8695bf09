/*
 * Registers a GUI layer that runs PlantFoodVisionFilter at the coat strength on each frame where
 * the local player is coated and seen in first person. After the filter it clears the depth buffer
 * for the HUD.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.systems.RenderSystem;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * When and how strongly the Plant Food vision filter runs: a GUI layer below all others that
 * applies it while the local player, seen in first person, is coated.
 */
public final class PlantFoodVisionOverlay {

    /** GL's depth buffer bit, as vanilla clears it before drawing the GUI. */
    private static final int DEPTH_BUFFER_BIT = 256;

    public static void register(RegisterGuiLayersEvent event) {
        // Below every HUD layer, so the filter tints the world but not the HUD.
        event.registerBelowAll(SimulatedHosesMod.asResource("plant_food_vision"), PlantFoodVisionOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Spectators, third person, and watching through another entity all skip the filter.
        if (mc.player == null || mc.getCameraEntity() != mc.player || mc.player.isSpectator()
                || !mc.options.getCameraType().isFirstPerson()) return;
        float coat = PlantFoodCoating.strength(mc.player);
        if (coat <= 0f) return;
        // Anything batched so far is drawn before the filter, so it gets filtered too.
        graphics.flush();
        // The coat strength is passed as the filter's strength, and the partial tick comes from
        // game time.
        PlantFoodVisionFilter.apply(coat, delta.getGameTimeDeltaPartialTick(false));
        // The filter's full-screen passes leave depth behind; the HUD draws with depth testing.
        RenderSystem.clear(DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }

    private PlantFoodVisionOverlay() {}
}
