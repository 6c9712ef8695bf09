// Stand-in for Minecraft's ItemBlockRenderTypes: the chunk render layer chosen for each fluid.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;

public class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUIDS = new ConcurrentHashMap<>();

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        // Nothing here reads this back, unlike Minecraft's getRenderLayer.
        FLUIDS.put(fluid, type);
    }
}
