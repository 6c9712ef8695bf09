/*
 * Container screen for LinkFrequencyMenu that draws a 116-wide panel from the FrequencyHolder's
 * texture above the player inventory, with two custom buttons hit-tested by buttonAt. A press is
 * split in two: mouseClicked records the held button and plays a click, and mouseReleased fires
 * press only if the pointer is still over that same button. Reset needs two presses: the first
 * arms confirmingReset, the second clears the menu and sends the clear packet, and any other click
 * disarms it. Confirm closes the container. Tooltips show each button's label and name the two
 * frequency slots.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import edn.lakeopossmc.simulatedhoses.blocks.FrequencyHolder;
import edn.lakeopossmc.simulatedhoses.blocks.LinkFrequencyMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

/**
 * The linker frequency panel: the two frequency slots with a reset and a confirm button, drawn
 * from the holder's own frequency panel texture.
 */
public class LinkFrequencyScreen extends AbstractSimiContainerScreen<LinkFrequencyMenu> {

    /**
     * BUTTON_Y is the button row's offset down from the panel's top edge.
     */
    private static final int PANEL_WIDTH = 116, BUTTON_SIZE = 18, BUTTON_Y = 27;
    // Hover text colours, in 0xRRGGBB form for Component.withColor.
    private static final int RESET_COLOR = 0xB54D4D, CONFIRM_COLOR = 0x587FBC,
            CONFIRM_CLICK_COLOR = 0xFF0000;

    /**
     * The button pressed down and not yet released; null while no press is in progress.
     */
    @Nullable
    private PanelButton held;
    /**
     * True after one reset press; the next reset press clears, while a click on anything else
     * disarms it.
     */
    private boolean confirmingReset;

    private enum PanelButton {
        /**
         * RESET sits 14 px into the panel with its hover sprite at u 0, and CONFIRM at 84 with u
         * 36. The pressed sprite sits one BUTTON_SIZE further right, at u 18 and u 54.
         */
        RESET(14, 0), CONFIRM(84, 2 * BUTTON_SIZE);

        private final int x;
        private final int hoverU;

        PanelButton(final int x, final int hoverU) {
            this.x = x;
            this.hoverU = hoverU;
        }
    }

    public LinkFrequencyScreen(LinkFrequencyMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        // The window height is the inventory texture plus 76 rows, which hold the 72-row panel
        // above the inventory drawn at topPos + 76.
        setWindowSize(AllGuiTextures.PLAYER_INVENTORY.getWidth(),
                76 + AllGuiTextures.PLAYER_INVENTORY.getHeight());
        super.init();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        renderPlayerInventory(graphics, getLeftOfCentered(AllGuiTextures.PLAYER_INVENTORY.getWidth()),
                topPos + 76);

        FrequencyHolder holder = menu.contentHolder;
        // Without a holder only the player inventory is drawn, and no panel or buttons appear.
        if (holder == null)
            return;

        int x = leftPos + 30;
        graphics.blit(holder.getFrequencyTexture(), x, topPos,
                holder.getFrequencyPanelU(), holder.getFrequencyPanelV(), PANEL_WIDTH, 72);

        PanelButton hovered = buttonAt(mouseX, mouseY);
        for (PanelButton button : PanelButton.values()) {
            // The pressed sprite shows only while the held button is still hovered; the hover
            // sprite shows only when nothing is held. Dragging a held button off itself therefore
            // shows no sprite for it.
            boolean pressed = held == button && hovered == button;
            if (pressed || held == null && hovered == button) {
                graphics.blit(holder.getFrequencyTexture(), x + button.x, topPos + BUTTON_Y,
                        button.hoverU + (pressed ? BUTTON_SIZE : 0), holder.getFrequencyButtonsV(),
                        BUTTON_SIZE, BUTTON_SIZE);
            }
        }
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.renderForeground(graphics, mouseX, mouseY, partialTicks);
        PanelButton hovered = buttonAt(mouseX, mouseY);
        // Button tooltips are hidden while an item is carried on the cursor.
        if (hovered == null || !menu.getCarried().isEmpty())
            return;
        Component text = switch (hovered) {
            // While armed, the reset tooltip changes to the confirm-reset text in
            // CONFIRM_CLICK_COLOR.
            case RESET -> confirmingReset
                    ? Component.translatable("gui.simulatedhoses.link_frequency.confirm_reset").withColor(CONFIRM_CLICK_COLOR)
                    : Component.translatable("gui.simulatedhoses.link_frequency.reset").withColor(RESET_COLOR);
            case CONFIRM -> Component.translatable("gui.simulatedhoses.link_frequency.confirm").withColor(CONFIRM_COLOR);
        };
        graphics.renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        // With nothing carried, label the two frequency slots as the first and second frequency.
        if (!menu.getCarried().isEmpty() || hoveredSlot == null
                || hoveredSlot.container == menu.playerInventory) {
            // The default tooltip applies while carrying an item, when no slot is hovered, and
            // over player inventory slots.
            super.renderTooltip(graphics, x, y);
            return;
        }
        List<Component> lines = new ArrayList<>();
        if (hoveredSlot.hasItem())
            lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
        // Slot index 0 is labelled as the first frequency, and every other index as the second.
        lines.add(Component.translatable(
                hoveredSlot.getSlotIndex() == 0 ? "create.logistics.firstFrequency" : "create.logistics.secondFrequency")
                .withStyle(ChatFormatting.GOLD));
        graphics.renderComponentTooltip(font, lines, x, y);
    }

    /**
     * Uses the same leftPos + 30 panel offset as renderBg. Ranges are half-open, so x = 31 hits
     * RESET (14 to 31) and x = 32 misses it.
     */
    private @Nullable PanelButton buttonAt(double mouseX, double mouseY) {
        double localX = mouseX - leftPos - 30.0;
        double localY = mouseY - topPos - BUTTON_Y;
        // Points above or below the button strip miss both buttons, whatever their x.
        if (localY < 0 || localY >= BUTTON_SIZE)
            return null;
        for (PanelButton button : PanelButton.values())
            if (localX >= button.x && localX < button.x + BUTTON_SIZE)
                return button;
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left mouse button can press a panel button; other buttons pass through to super
        // and still disarm reset.
        PanelButton clicked = button == 0 ? buttonAt(mouseX, mouseY) : null;
        // Prime-to-confirm applies to the reset button alone; pressing anything else stands it
        // down.
        if (clicked != PanelButton.RESET)
            confirmingReset = false;
        // A hit on a button consumes the click, so it never reaches the slots.
        if (clicked != null) {
            held = clicked;
            playUiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1, 1);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // While a button is held, the left release is consumed even when the pointer has moved
        // away.
        if (button == 0 && held != null) {
            PanelButton released = held;
            held = null;
            // The action fires only on release over the same button, e.g. press RESET, drag to
            // CONFIRM and release, and nothing happens.
            if (buttonAt(mouseX, mouseY) == released)
                press(released);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void press(PanelButton button) {
        switch (button) {
            case RESET -> {
                // The first press only arms; the second clears the local contents, sends the clear
                // packet, and the toggle then disarms again.
                if (confirmingReset) {
                    menu.clearContents();
                    menu.sendClearPacket();
                }
                confirmingReset = !confirmingReset;
            }
            // Confirm closes the container with no further work of its own.
            case CONFIRM -> minecraft.player.closeContainer();
        }
    }
}
