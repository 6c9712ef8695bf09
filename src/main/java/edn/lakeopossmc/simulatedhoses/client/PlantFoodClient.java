package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Client side of the Plant Food fluid: its textures, its green fog when submerged, and its
 * translucent render layer. Everything here is purely for rendering.
 */
public final class PlantFoodClient {

    /** Plant food's own still and flowing textures, with water's overlay, and a dull green fog. */
    private static final ResourceLocation STILL = SimulatedHosesMod.asResource("fluid/plant_food_still");
    private static final ResourceLocation FLOW = SimulatedHosesMod.asResource("fluid/plant_food_flow");
    private static final ResourceLocation OVERLAY = ResourceLocation.withDefaultNamespace("block/water_overlay");
    /**
     * Dull green: the RGB bytes 58, 110, 42 scaled to 0..1.
     */
    private static final Vector3f FOG_COLOR = new Vector3f(58 / 255f, 110 / 255f, 42 / 255f);
    private static final float FOG_END = 0.5f;

    /**
     * Binds these textures and fog to the Plant Food fluid type, so that type must already be
     * registered when this event fires.
     */
    public static void registerExtensions(RegisterClientExtensionsEvent event) {
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override public @NotNull ResourceLocation getStillTexture() { return STILL; }
            @Override public @NotNull ResourceLocation getFlowingTexture() { return FLOW; }
            @Override public ResourceLocation getOverlayTexture() { return OVERLAY; }
            // Opaque white: the textures are drawn in their own colours with no tint.
            @Override public int getTintColor() { return 0xFFFFFFFF; }

            /* Hand back a copy, never the shared constant, in case the caller mutates it. */
            @Override
            public @NotNull Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                                    float darkenWorldAmount, Vector3f fluidFogColor) {
                return new Vector3f(FOG_COLOR);
            }

            /* Thick fog: from the camera out to half a block, nothing further is visible while submerged. */
            @Override
            public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                        float partialTick, float nearDistance, float farDistance, FogShape fogShape) {
                RenderSystem.setShaderFogStart(0);
                RenderSystem.setShaderFogEnd(FOG_END);
            }
        }, HoseFluids.PLANT_FOOD_TYPE.get());
    }

    /** Translucent render layer so the fluid blends. */
    public static void setRenderLayers() {
        // Both the source and the flowing fluid need the translucent layer. Otherwise one of them
        // would render in the default layer and not blend.
        ItemBlockRenderTypes.setRenderLayer(HoseFluids.PLANT_FOOD.get(), RenderType.translucent());
        ItemBlockRenderTypes.setRenderLayer(HoseFluids.FLOWING_PLANT_FOOD.get(), RenderType.translucent());
    }

    private PlantFoodClient() {}
}
