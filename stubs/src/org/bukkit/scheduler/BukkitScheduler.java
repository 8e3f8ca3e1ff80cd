// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;

/** A main thread that ticks 20 times a second and runs the tasks due, and a pool for async tasks. */
public class BukkitScheduler {
    private record Task(long dueTick, Runnable task) {
    }

    private final ExecutorService async = Executors.newCachedThreadPool();
    private final List<Task> tasks = new ArrayList<>();
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;
    private long tick;

    public BukkitScheduler() { mainThread.start(); }

    private void tickLoop() {
        while (running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tick++;
                tasks.removeIf(t -> t.dueTick() <= tick && due.add(t));
            }
            for (Task t : due) {
                try {
                    t.task().run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) { async.execute(task); }

    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }

    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        synchronized (tasks) {
            tasks.add(new Task(tick + Math.max(1, delayTicks), task));
        }
    }

    /** Runs the task on the main thread and waits for it; its exception is rethrown. */
    public void runAndWait(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        runTask(null, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
    }

    public void shutdown() throws InterruptedException {
        running = false;
        mainThread.join();
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }
}
