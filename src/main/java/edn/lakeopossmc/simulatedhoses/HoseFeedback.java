/*
 * Shows a player an action-bar error that blinks red, then white, then red again. It keeps a
 * static queue of delayed callbacks that onServerTick drains. showInvalidOperationMessage shows
 * the red text at once and queues the white-with-sound step and the final red step. onServerTick
 * counts each entry down and runs it when the count reaches zero.
 */
package edn.lakeopossmc.simulatedhoses;

import com.simibubi.create.AllSoundEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class HoseFeedback {
    /**
     * Holds at most two pending entries per player, since each new message first clears that
     * player's entries.
     */
    private static final List<ScheduledAction> scheduledActions = new ArrayList<>();

    private HoseFeedback() {
    }

    // Flashes the message red, white (with a deny sound), then red again over a few ticks
    public static void showInvalidOperationMessage(ServerPlayer player, String langKey) {
        // Cancels any earlier flash still pending for the same player, so a repeated failure
        // restarts the sequence instead of interleaving two.
        scheduledActions.removeIf(scheduled -> scheduled.player == player);
        player.displayClientMessage(Component.translatable(langKey).withStyle(ChatFormatting.RED), true);
        // Because the countdown is decremented before it is tested, the white step runs on the
        // second server tick after scheduling and the red step on the fourth.
        scheduledActions.add(new ScheduledAction(player, 2, () -> {
            player.displayClientMessage(Component.translatable(langKey).withStyle(ChatFormatting.WHITE), true);
            // A null player argument makes the sound audible to everyone nearby, including this
            // player. Pitch 0.5 lowers the deny sound.
            player.level().playSound(null,
                player.blockPosition(),
                AllSoundEvents.DENY.getMainEvent(),
                SoundSource.PLAYERS,
                1f,
                0.5f);
        }));
        scheduledActions.add(new ScheduledAction(player, 4, () -> player.displayClientMessage(
            Component.translatable(langKey).withStyle(ChatFormatting.RED),
            true)));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (scheduledActions.isEmpty())
            return;
        Iterator<ScheduledAction> iterator = scheduledActions.iterator();
        while (iterator.hasNext()) {
            ScheduledAction scheduled = iterator.next();
            // Entries for disconnected players are dropped without running.
            if (scheduled.player.hasDisconnected()) {
                iterator.remove();
                continue;
            }
            // Example: an entry created with 2 becomes 1 on the first tick and 0 on the second,
            // which runs it. A starting value of 1 or less runs on the very next tick.
            if (--scheduled.ticksRemaining <= 0) {
                scheduled.action.run();
                iterator.remove();
            }
        }
    }

    private static final class ScheduledAction {
        final ServerPlayer player;
        int ticksRemaining;
        final Runnable action;

        ScheduledAction(ServerPlayer player, int ticksRemaining, Runnable action) {
            this.player = player;
            this.ticksRemaining = ticksRemaining;
            this.action = action;
        }
    }
}
