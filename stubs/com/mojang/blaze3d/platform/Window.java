// Stand-in for Mojang's Window: a framebuffer size (no real window is opened).
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * The size is fixed here; Minecraft's Window updates it on resize.
     */
    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
