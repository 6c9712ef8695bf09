// Stand-in for Minecraft's MinecraftServer: a tick counter, its queued tasks and its player list.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final List<TickTask> pending = new ArrayList<>();
    private int tickCount;

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public void tell(TickTask task) { pending.add(task); }

    /**
     * Always queues for the next tickServer, while Minecraft's runs the task at once on the server
     * thread when no task is running.
     */
    public void execute(Runnable task) { tell(new TickTask(tickCount, task)); }

    /** One server tick: count it, then run the tasks due by now. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        List<TickTask> due = new ArrayList<>();
        pending.removeIf(t -> t.getTick() <= tickCount && due.add(t));
        due.forEach(TickTask::run);
    }
}
