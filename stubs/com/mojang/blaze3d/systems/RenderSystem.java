// Stand-in for Mojang's RenderSystem: no GPU here, so state calls only keep their values.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

public final class RenderSystem {
    private static float shaderFogStart;
    private static float shaderFogEnd = 1f;
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    /**
     * Empty here; Minecraft's RenderSystem issues an OpenGL clear.
     */
    public static void clear(int mask, boolean checkError) {
    }

    private RenderSystem() {
    }
}
