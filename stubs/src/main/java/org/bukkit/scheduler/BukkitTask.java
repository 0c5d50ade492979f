// Stand-in for Paper's org.bukkit.scheduler.BukkitTask (not Paper).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
