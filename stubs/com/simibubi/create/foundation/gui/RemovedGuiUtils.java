// Stand-in for Create's RemovedGuiUtils: draws a coloured hovering tooltip (through GuiGraphics' tooltip).
package com.simibubi.create.foundation.gui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class RemovedGuiUtils {

    public static void drawHoveringText(GuiGraphics graphics, List<Component> textLines, int mouseX, int mouseY, int screenWidth,
                                        int screenHeight, int maxTextWidth, int backgroundColor, int borderColorStart,
                                        int borderColorEnd, Font font) {
        if (textLines.isEmpty()) return;
        // Sizes and colours go unused here; Create's draws a coloured box.
        graphics.renderComponentTooltip(font, textLines, mouseX, mouseY);
    }
}
