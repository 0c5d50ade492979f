/*
 * Estimates server ticks per second. It prefers the server's own getTPS value when present and
 * otherwise averages the gaps between the last 100 scheduled ticks. The fallback needs start to
 * have run; until samples exist, currentTps reports 20.
 */
package com.dalvedor.dalvedor.safety;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TpsMonitor {
    private final Plugin plugin;
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private BukkitTask task;
    /**
     * Set at construction, so the first sample after start also includes the time that passed
     * before start.
     */
    private long lastTick = System.nanoTime();

    public TpsMonitor(Plugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        // Runs every tick and stores the nanosecond gap since the previous run, keeping only the
        // newest 100.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.nanoTime();
            long delta = now - lastTick;
            lastTick = now;
            tickTimes.addLast(delta);
            while (tickTimes.size() > 100) {
                tickTimes.removeFirst();
            }
        }, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public double currentTps() {
        Double paperTps = paperTps();
        if (paperTps != null) {
            return Math.min(20.0D, paperTps.doubleValue());
        }
        if (tickTimes.isEmpty()) {
            return 20.0D;
        }
        long total = 0L;
        for (long tickTime : tickTimes) {
            total += tickTime;
        }
        // Converts the mean gap to seconds; for example, 0.1 s gives 10 TPS, and any average under
        // 0.05 s is capped at 20.
        double averageSeconds = ((double) total / tickTimes.size()) / 1_000_000_000.0D;
        if (averageSeconds <= 0.0D) {
            return 20.0D;
        }
        return Math.min(20.0D, 1.0D / averageSeconds);
    }

    private Double paperTps() {
        try {
            // Looked up by reflection so that servers without getTPS fall through to the
            // tick-based estimate; the first array element is used.
            Method method = Bukkit.class.getMethod("getTPS");
            Object value = method.invoke(null);
            if (value instanceof double[] tps && tps.length > 0) {
                return tps[0];
            }
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
        return null;
    }
}
