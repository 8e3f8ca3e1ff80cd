// Stand-in for Folia's async scheduler, reached by reflection: only the member ChatTranslator calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    /** Runs the task on the async pool; the scheduled-task handle it is given is null here. */
    public void runNow(Plugin plugin, Consumer<Object> task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> task.accept(null));
    }
}
