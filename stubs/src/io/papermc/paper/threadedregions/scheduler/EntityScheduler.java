// Stand-in for Folia's entity scheduler, reached by reflection: only the members ChatTranslator calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Player player;

    public EntityScheduler(Player player) { this.player = player; }

    public void run(Plugin plugin, Consumer<Object> task, Runnable retired) { runDelayed(plugin, task, retired, 1); }

    /** Runs the task on the main thread after the delay, or retired instead when the player has left. */
    public void runDelayed(Plugin plugin, Consumer<Object> task, Runnable retired, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                task.accept(null);
            } else if (retired != null) {
                retired.run();
            }
        }, delayTicks);
    }
}
