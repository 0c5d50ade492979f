/*
 * Keeps an audit trail. Each log call builds a timestamped line, keeps it among the latest 40 in
 * memory, and hands the file write to a single daemon thread, so the caller never waits on disk.
 * That one thread runs the writes in the order they were submitted, appending to a file per day
 * under the plugin's logs folder. shutdown gives queued writes up to three seconds to finish, then
 * interrupts them.
 */
package com.dalvedor.dalvedor.audit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class AuditLogger {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final Plugin plugin;
    private final Path logsDir;
    /**
     * A daemon thread does not keep the JVM alive if shutdown is never called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DalveDor-Audit");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by its own monitor because log and recent can be called from any thread.
     */
    private final Deque<String> recent = new ArrayDeque<>();

    public AuditLogger(Plugin plugin) {
        this.plugin = plugin;
        this.logsDir = plugin.getDataFolder().toPath().resolve("logs");
    }

    public void log(String action, String message) {
        String line = "[" + TIMESTAMP.format(LocalDateTime.now()) + "] [" + action + "] " + message;
        synchronized (recent) {
            recent.addLast(line);
            // The cap is 40, so the 41st entry evicts the oldest one.
            while (recent.size() > 40) {
                recent.removeFirst();
            }
        }
        executor.execute(() -> write(line));
    }

    public List<String> recent() {
        synchronized (recent) {
            // This returns a copy so callers can iterate it outside the lock.
            return new ArrayList<>(recent);
        }
    }

    private void write(String line) {
        try {
            Files.createDirectories(logsDir);
            // The file is named by the ISO local date at the time the line is written.
            Path file = logsDir.resolve(LocalDate.now() + ".log");
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            // A failed write only logs a warning; the line stays in the in-memory list.
            plugin.getLogger().log(Level.WARNING, "Failed to write DalveDor audit log", exception);
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                // shutdownNow interrupts the worker and drops any writes still queued.
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }
}
