// Stand-in for Create's AllGuiTextures: GUI texture regions with their sizes.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.Create;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public enum AllGuiTextures {
    PLAYER_INVENTORY("player_inventory", 0, 0, 176, 108);

    public final ResourceLocation location;
    private final int startX, startY, width, height;

    AllGuiTextures(String location, int startX, int startY, int width, int height) {
        this.location = Create.asResource("textures/gui/" + location + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void render(GuiGraphics graphics, int x, int y) {
        graphics.blit(location, x, y, startX, startY, width, height);
    }
}
