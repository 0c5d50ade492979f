// Stand-in for Paper's scheduler (not Paper): tasks counted in server ticks; sync ones run on the
// ticking thread, async ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    /**
     * Tasks may be scheduled from any thread; they join the list at the next tick.
     */
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn-Async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    /**
     * There is no check that the plugin is enabled or that the plugin and task are non-null, where
     * Paper's scheduler throws in each case.
     */
    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean asynchronous) {
        // A delay below one tick still waits for the next tick, as on a real server.
        Task task = new Task(plugin, runnable, period, asynchronous);
        task.nextTick = currentTick + Math.max(1L, delay);
        added.add(task);
        return task;
    }

    void tick() {
        currentTick++;
        for (Task task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        for (Task task : List.copyOf(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
                if (task.asynchronous) {
                    async.execute(task::runLogged);
                } else {
                    task.runLogged();
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void shutdown() {
        async.shutdownNow();
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean asynchronous;
        private volatile boolean cancelled;
        private long nextTick;

        private Task(Plugin plugin, Runnable runnable, long period, boolean asynchronous) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.asynchronous = asynchronous;
        }

        private void runLogged() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.WARNING, "Task threw an exception", throwable);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
