// Stand-in for Mojang's RenderTarget: a sized target; binding only records that it happened.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    private boolean bound;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only records that binding happened; Minecraft binds the framebuffer through OpenGL.
     */
    public void bindWrite(boolean setViewport) {
        bound = true;
    }
}
