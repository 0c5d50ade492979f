/*
 * Captures player state into YAML snapshot files and applies them back, under a snapshots folder
 * in the plugin data folder with one subdirectory per player UUID. Every save goes through
 * saveToDirectory, which writes the file, logs to the audit logger and optionally prunes older
 * files. Restores load a file through PlayerSnapshot and apply it to an online player. A repeating
 * scheduler task, held in autoTask, can save every online player at a configured interval. The
 * newest snapshot and the pruning order are both decided by file modification time, not by file
 * name.
 */
package com.dalvedor.dalvedor.backup;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.config.PluginConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlayerSnapshotManager {
    private final Plugin plugin;
    private final AuditLogger auditLogger;
    private final Path snapshotsDir;
    /**
     * Handle of the repeating auto-save task; null when none is scheduled, so stopping can be
     * called any number of times.
     */
    private BukkitTask autoTask;

    public PlayerSnapshotManager(Plugin plugin, AuditLogger auditLogger) {
        this.plugin = plugin;
        this.auditLogger = auditLogger;
        this.snapshotsDir = plugin.getDataFolder().toPath().resolve("snapshots");
    }

    public void startAutoSnapshots(PluginConfig config) {
        // Cancelling first means calling this again replaces the old timer instead of running two;
        // the early return below then leaves no task at all.
        stopAutoSnapshots();
        if (!config.snapshots().enabled() || config.snapshots().autoSaveIntervalMinutes() <= 0) {
            return;
        }
        // Converts minutes to server ticks at 20 ticks per second: 5 minutes gives 5 * 60 * 20 =
        // 6000 ticks, used as both the first delay and the period. The lambda keeps this config
        // object, so later config changes only apply after another call.
        long ticks = config.snapshots().autoSaveIntervalMinutes() * 60L * 20L;
        this.autoTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> saveAllOnline(config, "auto"), ticks, ticks);
    }

    public void stopAutoSnapshots() {
        if (autoTask != null) {
            autoTask.cancel();
            autoTask = null;
        }
    }

    public Optional<Path> save(Player player, PluginConfig config, String reason) {
        // A per-player directory plus a millisecond timestamp name keeps each save as a separate
        // file, and pruning is on so the directory stays at the configured maximum.
        return saveToDirectory(player, config, snapshotsDir.resolve(player.getUniqueId().toString()), reason, System.currentTimeMillis() + ".yml", true);
    }

    /**
     * Returns the written path, or empty when snapshots are disabled or any I/O step fails;
     * safepoints pass their own directory and file name and turn pruning off.
     */
    public Optional<Path> saveToDirectory(
            Player player,
            PluginConfig config,
            Path directory,
            String reason,
            String fileName,
            boolean prune
    ) {
        if (!config.snapshots().enabled()) {
            return Optional.empty();
        }
        try {
            Files.createDirectories(directory);
            PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
            Path file = directory.resolve(fileName);
            YamlConfiguration yaml = snapshot.toYaml();
            // The reason is added on top of what the snapshot serialises, so it can be read back
            // from the file later.
            yaml.set("reason", reason);
            yaml.save(file.toFile());
            auditLogger.log("snapshot", "saved " + player.getName() + " reason=" + reason);
            if (prune) {
                // Pruning always looks in the player's folder under snapshotsDir, not in the given
                // directory. A delete failure there lands in the catch below, so the result is
                // empty even though the file was written.
                prune(player.getUniqueId(), config.snapshots().maxSnapshotsPerPlayer());
            }
            return Optional.of(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to save player snapshot", exception);
            auditLogger.log("snapshot-error", player.getName() + ": " + exception.getMessage());
            return Optional.empty();
        }
    }

    public void saveAllOnline(PluginConfig config, String reason) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            save(player, config, reason);
        }
    }

    public boolean restoreLatest(Player player) {
        Optional<Path> latest = latestSnapshot(player.getUniqueId());
        // The filter runs the restore as a side effect; the result is true only when a file was
        // found and applied without a runtime error.
        return latest.filter(path -> restoreFromFile(player, path)).isPresent();
    }

    public boolean restoreFromDirectory(Player player, Path directory) {
        // Expects the name form uuid.yml, which is how safepoints name their per-player files; a
        // player with no file is simply reported as false.
        Path file = directory.resolve(player.getUniqueId() + ".yml");
        if (!Files.exists(file)) {
            return false;
        }
        return restoreFromFile(player, file);
    }

    public boolean restoreFromFile(Player player, Path file) {
        try {
            PlayerSnapshot snapshot = PlayerSnapshot.fromYaml(YamlConfiguration.loadConfiguration(file.toFile()));
            snapshot.apply(player);
            auditLogger.log("snapshot-restore", "restored " + player.getName() + " from " + file.getFileName());
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to restore player snapshot", exception);
            auditLogger.log("snapshot-error", "restore " + player.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    public void restoreAllOnline(CommandSender sender) {
        int restored = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (restoreLatest(player)) {
                restored++;
            }
        }
        sender.sendMessage("DalveDor: snapshots restaurados para " + restored + " jogadores online.");
    }

    public void list(CommandSender sender) {
        if (!Files.isDirectory(snapshotsDir)) {
            sender.sendMessage("DalveDor: nenhum snapshot salvo.");
            return;
        }
        try (Stream<Path> paths = Files.list(snapshotsDir)) {
            List<Path> players = paths.filter(Files::isDirectory).sorted().toList();
            if (players.isEmpty()) {
                sender.sendMessage("DalveDor: nenhum snapshot salvo.");
                return;
            }
            sender.sendMessage("DalveDor: snapshots por jogador:");
            for (Path playerDir : players) {
                long count;
                try (Stream<Path> files = Files.list(playerDir)) {
                    count = files.filter(path -> path.getFileName().toString().endsWith(".yml")).count();
                }
                // Shows the last known player name, falling back to the raw directory name when it
                // is not a UUID or the server has no name for it.
                String name = playerName(playerDir.getFileName().toString());
                sender.sendMessage("- " + name + ": " + count);
            }
        } catch (IOException exception) {
            sender.sendMessage("DalveDor: falha ao listar snapshots: " + exception.getMessage());
        }
    }

    private Optional<Path> latestSnapshot(UUID uuid) {
        Path directory = snapshotsDir.resolve(uuid.toString());
        if (!Files.isDirectory(directory)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(path -> path.getFileName().toString().endsWith(".yml"))
                    .max(Comparator.comparingLong(this::lastModified));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    private void prune(UUID uuid, int maxSnapshots) throws IOException {
        Path directory = snapshotsDir.resolve(uuid.toString());
        if (!Files.isDirectory(directory)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> stream = Files.list(directory)) {
            // Sorts newest first, so with a maximum of 3 and five files, indices 3 and 4 (the two
            // oldest) are deleted.
            files = stream.filter(path -> path.getFileName().toString().endsWith(".yml"))
                    .sorted(Comparator.comparingLong(this::lastModified).reversed())
                    .toList();
        }
        for (int index = maxSnapshots; index < files.size(); index++) {
            Files.deleteIfExists(files.get(index));
        }
    }

    private long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return 0L;
        }
    }

    private String playerName(String uuidValue) {
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(uuidValue));
            return player.getName() == null ? uuidValue : player.getName();
        } catch (IllegalArgumentException exception) {
            return uuidValue;
        }
    }
}
