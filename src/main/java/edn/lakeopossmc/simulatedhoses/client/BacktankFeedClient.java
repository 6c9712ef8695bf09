package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.backtank.BacktankFeed;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of {@link BacktankFeed}: ctrl-scroll asks the server to swap the chest-slot item
 * when {@link BacktankFeed#canSwap} allows it, and swallows the scroll so it doesn't also change
 * the hotbar slot.
 */
public final class BacktankFeedClient {

    /** Scroll outside any screen. */
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // Only with no screen open; cancelling stops the same scroll from changing the hotbar
        // slot.
        if (Minecraft.getInstance().screen == null && trySwap(event.getScrollDeltaY()))
            event.setCanceled(true);
    }

    /** Scroll in the player or creative inventory. */
    public static void onScreenScroll(ScreenEvent.MouseScrolled.Pre event) {
        // Other screens keep their own scroll handling.
        if ((event.getScreen() instanceof InventoryScreen
                || event.getScreen() instanceof CreativeModeInventoryScreen)
                && trySwap(event.getScrollDeltaY()))
            event.setCanceled(true);
    }

    /** Sends a swap request if ctrl is held and the chest item can be swapped; true if sent. */
    private static boolean trySwap(double deltaY) {
        Player player = Minecraft.getInstance().player;
        // A zero vertical delta, such as a horizontal-only scroll, is ignored; any other delta
        // sends the same request.
        if (player == null || deltaY == 0 || !Screen.hasControlDown()) return false;
        // When no swap is possible the scroll passes through unchanged.
        if (!BacktankFeed.canSwap(player.getItemBySlot(EquipmentSlot.CHEST))) return false;
        // The packet carries no scroll direction.
        PacketDistributor.sendToServer(new BacktankFeed.SwapPacket());
        return true;
    }

    private BacktankFeedClient() {}
}
