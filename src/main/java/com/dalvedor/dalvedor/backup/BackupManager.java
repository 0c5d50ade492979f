/*
 * Takes full server backups on one daemon thread and manages what they leave under the plugin's
 * backups folder. create runs its checks on the calling thread, saves the worlds, then hands the
 * world folders plus the plugin data folder to runBackup. runBackup either copies them into a
 * directory or streams them into a zip, throttled by a RateLimiter. The running flag admits one
 * backup at a time, the copy and zip loops all poll cancelRequested, and completion is reported on
 * the server thread, where old backups are pruned. list, info, delete and restore find backups by
 * id, and restore only writes a text file of manual steps.
 */
package com.dalvedor.dalvedor.backup;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.safety.TpsMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class BackupManager {
    /**
     * Token echoed in restore's usage hint; restore itself only receives the confirmed flag, not
     * the text.
     */
    public static final String RESTORE_CONFIRMATION = "I_UNDERSTAND_SERVER_MUST_BE_STOPPED";
    /**
     * Fixed-width digits make lexical order match time order, which the reverse sort in backupIds
     * relies on for newest-first; two backups started in the same second get the same id.
     */
    private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Plugin plugin;
    private final AuditLogger auditLogger;
    private final Path backupsDir;
    /**
     * One thread runs backups one after another off the server thread; daemon so a stuck copy does
     * not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DalveDor-Backup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Claimed by create's compareAndSet and cleared on each later rejection and in the completion
     * callback, so backups never overlap.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Polled by the copy and zip loops; reset at the start of each backup and set by cancel and
     * shutdown.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Latest started id; the completion callback reads this field rather than a captured copy.
     */
    private volatile String currentBackupId;

    public BackupManager(Plugin plugin, AuditLogger auditLogger) {
        this.plugin = plugin;
        this.auditLogger = auditLogger;
        // Lies inside the data folder that collectSources also backs up, which is why shouldSkip
        // excludes this path.
        this.backupsDir = plugin.getDataFolder().toPath().resolve("backups");
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Checks run in order: enabled, not already running, TPS, players online. Once running is
     * claimed, each later rejection must reset it or every future backup would be refused.
     */
    public void create(CommandSender sender, PluginConfig config, TpsMonitor tpsMonitor) {
        if (!config.backup().fullBackupEnabled()) {
            sender.sendMessage("DalveDor: backup completo esta desativado no config.");
            return;
        }
        if (!running.compareAndSet(false, true)) {
            sender.sendMessage("DalveDor: backup ja esta em andamento.");
            return;
        }
        if (tpsMonitor.currentTps() < config.backup().minTpsToStartBackup()) {
            running.set(false);
            sender.sendMessage("DalveDor: TPS baixo demais para iniciar backup.");
            return;
        }
        if (config.backup().requireNoPlayersOnline() && !Bukkit.getOnlinePlayers().isEmpty()) {
            running.set(false);
            sender.sendMessage("DalveDor: config exige zero jogadores online para backup.");
            return;
        }

        // Clears a cancel left by an earlier run before the loops start polling.
        cancelRequested.set(false);
        currentBackupId = ID_FORMAT.format(LocalDateTime.now());
        // Gathered before the async hand-off, so the Bukkit world list is read on the calling
        // thread.
        List<Path> sources = collectSources();
        // Lower-cased so any casing of none selects the uncompressed mode in runBackup.
        String compression = config.backup().compression().toLowerCase(Locale.ROOT);

        if (config.backup().warnBeforeBackup()) {
            Bukkit.broadcast(Component.text("[DalveDor] Backup completo iniciado. A mecanica caotica pode pausar.", NamedTextColor.YELLOW));
        }
        // World data is flushed through the console command before the copy is queued.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all");
        auditLogger.log("backup-start", sender.getName() + " started backup " + currentBackupId + " compression=" + compression);

        // runBackup runs on the backup thread, and runTask moves the flag reset, messages and
        // pruning back to the server thread. An exception from runBackup arrives here as a
        // CompletionException wrapping it, so its message includes the nested exception class
        // names.
        CompletableFuture.runAsync(() -> runBackup(currentBackupId, sources, compression, config), executor)
                .whenComplete((ignored, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    running.set(false);
                    if (error != null) {
                        plugin.getLogger().log(Level.WARNING, "DalveDor backup failed", error);
                        auditLogger.log("backup-error", currentBackupId + ": " + error.getMessage());
                        sender.sendMessage("DalveDor: backup falhou: " + error.getMessage());
                        return;
                    }
                    // A cancelled run returns normally after deleting its partial output, so only
                    // this flag tells cancel apart from success.
                    if (cancelRequested.get()) {
                        sender.sendMessage("DalveDor: backup cancelado.");
                        auditLogger.log("backup-cancel", currentBackupId);
                    } else {
                        sender.sendMessage("DalveDor: backup concluido: " + currentBackupId);
                        auditLogger.log("backup-end", currentBackupId);
                    }
                    // Runs after a completed backup exists, so that backup counts toward maxBackups.
                    prune(config.backup().maxBackups());
                }));
    }

    /**
     * Only sets the flag; the backup thread stops at its next file or buffer check and the
     * completion callback reports the cancel.
     */
    public void cancel(CommandSender sender) {
        if (!running.get()) {
            sender.sendMessage("DalveDor: nenhum backup em andamento.");
            return;
        }
        cancelRequested.set(true);
        sender.sendMessage("DalveDor: cancelamento de backup solicitado.");
    }

    public void list(CommandSender sender) {
        List<String> backups = backupIds();
        if (backups.isEmpty()) {
            sender.sendMessage("DalveDor: nenhum backup completo encontrado.");
            return;
        }
        sender.sendMessage("DalveDor: backups:");
        for (String backup : backups) {
            sender.sendMessage("- " + backup);
        }
    }

    public void info(CommandSender sender, String id) {
        // resolveBackup already yields null for missing paths; the exists check covers a path
        // removed between the two calls.
        Path backup = resolveBackup(id);
        if (backup == null || !Files.exists(backup)) {
            sender.sendMessage("DalveDor: backup nao encontrado.");
            return;
        }
        sender.sendMessage("DalveDor: backup " + id);
        sender.sendMessage("- caminho: " + backup);
        // Directories are labelled uncompressed and anything else zip, matching the two layouts
        // runBackup writes.
        sender.sendMessage("- tipo: " + (Files.isDirectory(backup) ? "diretorio sem compressao" : "zip fast"));
        sender.sendMessage("- tamanho: " + humanSize(size(backup)));
    }

    /**
     * Deletes at once; deleteRecursive stops at its first IOException, so a directory backup can
     * be left partly removed when failure is reported.
     */
    public void delete(CommandSender sender, String id) {
        Path backup = resolveBackup(id);
        if (backup == null || !Files.exists(backup)) {
            sender.sendMessage("DalveDor: backup nao encontrado.");
            return;
        }
        try {
            deleteRecursive(backup);
            sender.sendMessage("DalveDor: backup removido: " + id);
            auditLogger.log("backup-delete", sender.getName() + " deleted " + id);
        } catch (IOException exception) {
            sender.sendMessage("DalveDor: falha ao remover backup: " + exception.getMessage());
        }
    }

    /**
     * Never copies files back. With confirmation it writes manual steps into the plugin data
     * folder, replacing any earlier file for the same id.
     */
    public void restore(CommandSender sender, String id, boolean confirmed) {
        Path backup = resolveBackup(id);
        if (backup == null || !Files.exists(backup)) {
            sender.sendMessage("DalveDor: backup nao encontrado.");
            return;
        }
        if (!confirmed) {
            sender.sendMessage("DalveDor: restauracao completa nao e executada com servidor ligado.");
            sender.sendMessage("Use /dalvedor backup restore " + id + " " + RESTORE_CONFIRMATION + " para gerar instrucoes seguras.");
            return;
        }
        try {
            // id passed resolveBackup's character check, so it cannot add path separators to this
            // file name.
            Path instructions = plugin.getDataFolder().toPath().resolve("restore-instructions-" + id + ".txt");
            Files.createDirectories(instructions.getParent());
            Files.writeString(instructions, restoreInstructions(id, backup), StandardCharsets.UTF_8);
            sender.sendMessage("DalveDor: instrucoes de restauracao geradas em " + instructions);
            auditLogger.log("backup-restore-instructions", sender.getName() + " generated restore instructions for " + id);
        } catch (IOException exception) {
            sender.sendMessage("DalveDor: falha ao gerar instrucoes: " + exception.getMessage());
        }
    }

    /**
     * Setting the cancel flag first lets the copy loops stop at their next check; if the thread
     * has not ended within three seconds, shutdownNow interrupts it.
     */
    public void shutdown() {
        cancelRequested.set(true);
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * Each source becomes a top-level folder in the backup, named by its last path element.
     */
    private List<Path> collectSources() {
        List<Path> sources = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            sources.add(world.getWorldFolder().toPath());
        }
        sources.add(plugin.getDataFolder().toPath());
        return sources;
    }

    /**
     * Runs on the backup thread. "none" writes a plain directory named by id; any other value
     * writes id.zip. A cancelled or failed run deletes what it wrote, so no partial backup is
     * listed or counted toward maxBackups.
     */
    private void runBackup(String id, List<Path> sources, String compression, PluginConfig config) {
        // Set only after every source is written with no cancel pending; the finally block keys
        // off it, including for unchecked exceptions.
        boolean complete = false;
        try {
            Files.createDirectories(backupsDir);
            // Config is in KB per second; RateLimiter raises anything below 128 KB/s to that
            // floor, e.g. 0 or 64 both become 131072 bytes per second.
            RateLimiter limiter = new RateLimiter(config.backup().writeLimitKbPerSecond() * 1024L);
            if ("none".equals(compression)) {
                Path target = backupsDir.resolve(id);
                Files.createDirectories(target);
                for (Path source : sources) {
                    // A world folder named world, for example, lands at backups/id/world.
                    copyTree(source, target.resolve(source.getFileName()), limiter);
                }
            } else {
                Path target = backupsDir.resolve(id + ".zip");
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
                    // Level 1 is the fastest deflate setting, giving larger files for less CPU.
                    zip.setLevel(1);
                    for (Path source : sources) {
                        zipTree(source, source.getFileName().toString(), zip, limiter);
                    }
                }
            }
            // Checked after the zip stream is closed, because the loops stop early on cancel
            // instead of throwing.
            complete = !cancelRequested.get();
        } catch (IOException exception) {
            // Wrapped unchecked because the Runnable passed to runAsync cannot throw IOException;
            // create's callback receives it.
            throw new IllegalStateException(exception);
        } finally {
            if (!complete) {
                // Recomputes the target path chosen above; deleteIfExists makes this harmless when
                // nothing was created yet.
                deletePartial(backupsDir.resolve("none".equals(compression) ? id : id + ".zip"));
            }
        }
    }

    /**
     * Cleanup errors are audited, not thrown, so they do not replace the failure already leaving
     * runBackup's finally block.
     */
    private void deletePartial(Path backup) {
        try {
            deleteRecursive(backup);
        } catch (IOException exception) {
            auditLogger.log("backup-error", backup + ": " + exception.getMessage());
        }
    }

    /**
     * Missing sources are skipped without error.
     */
    private void copyTree(Path source, Path target, RateLimiter limiter) throws IOException {
        if (!Files.exists(source)) {
            return;
        }
        // Files.walk yields a directory before its contents, so folders exist before their files
        // are copied; the stream is closed to release directory handles.
        try (Stream<Path> paths = Files.walk(source)) {
            Iterator<Path> iterator = paths.iterator();
            while (iterator.hasNext() && !cancelRequested.get()) {
                Path path = iterator.next();
                // Keeps the backups folder from being copied into itself, since the data folder
                // source contains it.
                if (shouldSkip(path)) {
                    continue;
                }
                Path relative = source.relativize(path);
                Path destination = target.resolve(relative);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    copyFile(path, destination, limiter);
                }
            }
        }
    }

    /**
     * Entries hold files only, directories being implied by names; separators become forward
     * slashes, as the zip format expects.
     */
    private void zipTree(Path source, String prefix, ZipOutputStream zip, RateLimiter limiter) throws IOException {
        if (!Files.exists(source)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(source)) {
            Iterator<Path> iterator = paths.iterator();
            while (iterator.hasNext() && !cancelRequested.get()) {
                Path path = iterator.next();
                if (Files.isDirectory(path) || shouldSkip(path)) {
                    continue;
                }
                String entryName = prefix + "/" + source.relativize(path).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(entryName));
                try (InputStream input = Files.newInputStream(path)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // A cancel mid-file ends the entry short; runBackup then deletes the whole
                    // zip, so the truncated entry is not kept.
                    while ((read = input.read(buffer)) >= 0 && !cancelRequested.get()) {
                        zip.write(buffer, 0, read);
                        limiter.throttle(read);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Writes to a .tmp sibling and renames only when not cancelled, so a cancel never leaves a
     * half-written destination file.
     */
    private void copyFile(Path source, Path destination, RateLimiter limiter) throws IOException {
        Path temp = destination.resolveSibling(destination.getFileName() + ".tmp");
        try (InputStream input = Files.newInputStream(source); OutputStream output = Files.newOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (cancelRequested.get()) {
                    break;
                }
                output.write(buffer, 0, read);
                limiter.throttle(read);
            }
        }
        if (!cancelRequested.get()) {
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Compares normalized path elements, so backups/x is skipped but a sibling such as backups-old
     * is not.
     */
    private boolean shouldSkip(Path path) {
        Path normalized = path.normalize();
        return normalized.startsWith(backupsDir.normalize());
    }

    /**
     * Lists zip files and subdirectories, stripping .zip, newest timestamp first; a zip and a
     * directory with the same id both appear, and any listing error yields an empty list.
     */
    private List<String> backupIds() {
        if (!Files.isDirectory(backupsDir)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.list(backupsDir)) {
            return paths
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".zip") || Files.isDirectory(backupsDir.resolve(name)))
                    .map(name -> name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name)
                    .sorted(Comparator.reverseOrder())
                    .toList();
        } catch (IOException exception) {
            return List.of();
        }
    }

    /**
     * The character whitelist rejects separators so an id stays inside backupsDir; a zip wins over
     * a directory of the same name, and null means neither exists.
     */
    private Path resolveBackup(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        Path zip = backupsDir.resolve(id + ".zip");
        if (Files.exists(zip)) {
            return zip;
        }
        Path directory = backupsDir.resolve(id);
        return Files.exists(directory) ? directory : null;
    }

    /**
     * Keeps the first maxBackups ids of the newest-first list and deletes the rest, e.g. with five
     * ids and maxBackups 3 the two oldest are removed.
     */
    private void prune(int maxBackups) {
        List<String> ids = backupIds();
        for (int index = maxBackups; index < ids.size(); index++) {
            Path backup = resolveBackup(ids.get(index));
            if (backup != null) {
                try {
                    deleteRecursive(backup);
                } catch (IOException exception) {
                    auditLogger.log("backup-prune-error", backup + ": " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Reverse-sorted paths put children before their parent, since a non-empty directory cannot be
     * deleted.
     */
    private void deleteRecursive(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                for (Path entry : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(entry);
                }
            }
        } else {
            Files.deleteIfExists(path);
        }
    }

    /**
     * Errors count as 0, whether for the whole path or for single files inside a directory.
     */
    private long size(Path path) {
        try {
            if (!Files.isDirectory(path)) {
                return Files.size(path);
            }
            try (Stream<Path> paths = Files.walk(path)) {
                return paths.filter(Files::isRegularFile).mapToLong(file -> {
                    try {
                        return Files.size(file);
                    } catch (IOException exception) {
                        return 0L;
                    }
                }).sum();
            }
        } catch (IOException exception) {
            return 0L;
        }
    }

    /**
     * Divides by 1024 until below 1024 or at GB, e.g. 1536 gives 1.5 KB and larger sizes stay in
     * GB. The last return is never reached because the GB step always returns.
     */
    private String humanSize(long bytes) {
        double value = bytes;
        for (String unit : List.of("B", "KB", "MB", "GB")) {
            if (value < 1024.0 || "GB".equals(unit)) {
                return String.format(Locale.ROOT, "%.1f %s", value, unit);
            }
            value /= 1024.0;
        }
        return bytes + " B";
    }

    private String restoreInstructions(String id, Path backup) {
        // The world container is printed as the server root so the operator knows where restored
        // folders go.
        Path serverRoot = plugin.getServer().getWorldContainer().toPath();
        return """
                DalveDor restore instructions
                ==================================

                Backup: %s
                Backup path: %s
                Server root: %s

                This plugin intentionally does not overwrite world files while the server is running.

                Safe restore flow:
                1. Stop the Minecraft server completely.
                2. Copy the current server directory somewhere safe.
                3. If the backup is a .zip, unzip it into a temporary folder.
                4. Replace the desired world/plugin folders from the backup into the server root.
                5. Start the server and verify logs before letting players join.

                Do not restore a full world while Paper is running.
                """.formatted(id, backup, serverRoot);
    }

    /**
     * Allows up to bytesPerSecond per one-second window and sleeps out the rest of the window once
     * that is exceeded. Only the backup thread uses an instance, so it has no synchronization.
     */
    private static final class RateLimiter {
        private final long bytesPerSecond;
        private long windowStart = System.nanoTime();
        private long bytesInWindow;

        private RateLimiter(long bytesPerSecond) {
            this.bytesPerSecond = Math.max(128 * 1024L, bytesPerSecond);
        }

        /**
         * At 131072 B/s with 8192-byte chunks, the 17th chunk brings the window to 139264 bytes,
         * so the thread sleeps until a second has passed since windowStart. A window already a
         * second old resets without sleeping, whatever it held.
         */
        private void throttle(int bytes) {
            bytesInWindow += bytes;
            long elapsed = System.nanoTime() - windowStart;
            if (elapsed >= 1_000_000_000L) {
                windowStart = System.nanoTime();
                bytesInWindow = 0;
                return;
            }
            if (bytesInWindow <= bytesPerSecond) {
                return;
            }
            long sleepNanos = 1_000_000_000L - elapsed;
            try {
                TimeUnit.NANOSECONDS.sleep(Math.max(1L, sleepNanos));
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            windowStart = System.nanoTime();
            bytesInWindow = 0;
        }
    }
}
