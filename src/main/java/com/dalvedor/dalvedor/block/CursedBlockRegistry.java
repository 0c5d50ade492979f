/*
 * Keeps the set of materials that have become permanent curses, loading it from cursed-blocks.txt
 * in the plugin data folder and rewriting that file on a single daemon thread after each new
 * entry. Each change captures a sorted list of keys into pendingSnapshot, and scheduleWriter lets
 * at most one writer task drain it, so a burst of additions collapses into writes of the latest
 * snapshot. shutdown queues one last snapshot and waits briefly for the writer to finish.
 */
package com.dalvedor.dalvedor.block;

import com.dalvedor.dalvedor.audit.AuditLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

public final class CursedBlockRegistry {
    private final AuditLogger auditLogger;

    private final Logger logger;

    private final Path stateFile;

    private final Set<Material> materials = new LinkedHashSet<>();

    /**
     * Holds the newest unsaved snapshot, or null when nothing is waiting; a newer set replaces an
     * older one that was never written.
     */
    private final AtomicReference<List<String>> pendingSnapshot = new AtomicReference<>();

    /**
     * True while a writer task is queued or running, so scheduleWriter submits no second one.
     */
    private final AtomicBoolean writerRunning = new AtomicBoolean();

    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DalveDor-CursedBlocks");
        thread.setDaemon(true);
        return thread;
    });

    public CursedBlockRegistry(Plugin plugin, AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
        this.logger = plugin.getLogger();
        this.stateFile = plugin.getDataFolder().toPath().resolve("cursed-blocks.txt");
        load();
    }

    /**
     * Returns false for a material already present and then skips the save, so only a real change
     * queues a write.
     */
    boolean add(Material material) {
        if (!materials.add(material)) {
            return false;
        }
        queueSave();
        return true;
    }

    public boolean contains(Material material) {
        return materials.contains(material);
    }

    public Set<Material> snapshot() {
        return Set.copyOf(materials);
    }

    public int size() {
        return materials.size();
    }

    /**
     * Queues the current contents before shutting the executor so the final state gets written; if
     * the writer needs more than five seconds or the wait is interrupted, pending work is
     * abandoned.
     */
    public void shutdown() {
        queueSave();
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            ioExecutor.shutdownNow();
        }
    }

    private void load() {
        if (!Files.exists(stateFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(stateFile, StandardCharsets.UTF_8)) {
                String value = line.trim();
                // Blank lines and lines starting with # are ignored, and values the parser cannot
                // resolve are dropped without a warning.
                if (value.isEmpty() || value.startsWith("#")) {
                    continue;
                }
                MaterialUtil.parseMaterial(value).ifPresent(materials::add);
            }
            auditLogger.log("cursed-state", "Loaded " + materials.size() + " cursed block materials");
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Failed to load cursed block registry", exception);
            auditLogger.log("cursed-state-error", "load: " + exception.getMessage());
        }
    }

    private void queueSave() {
        pendingSnapshot.set(materials.stream()
                .map(MaterialUtil::key)
                .sorted()
                .toList());
        scheduleWriter();
    }

    private void scheduleWriter() {
        if (!writerRunning.compareAndSet(false, true)) {
            return;
        }
        ioExecutor.execute(() -> {
            List<String> snapshot;
            try {
                while ((snapshot = pendingSnapshot.getAndSet(null)) != null) {
                    writeSnapshot(snapshot);
                }
            } finally {
                writerRunning.set(false);
                // A snapshot set after the loop saw null but before the flag was cleared would
                // otherwise sit unwritten until the next change, so the writer is rescheduled
                // here.
                if (pendingSnapshot.get() != null && !ioExecutor.isShutdown()) {
                    scheduleWriter();
                }
            }
        });
    }

    private void writeSnapshot(List<String> snapshot) {
        try {
            Files.createDirectories(stateFile.getParent());
            // Writing to a sibling .tmp file and then moving it over the state file means the file
            // is replaced as a whole; the plain move is the fallback when the file system rejects
            // an atomic move.
            Path temp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            Files.write(temp, snapshot, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Failed to save cursed block registry", exception);
            auditLogger.log("cursed-state-error", "save: " + exception.getMessage());
        }
    }
}
