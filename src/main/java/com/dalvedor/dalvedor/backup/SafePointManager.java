/*
 * Creates and restores server-wide safepoints. Each one is a folder named after its creation time
 * under safepoints in the plugin data folder, holding a safepoint.yml with the target block,
 * cursed blocks and a few settings, plus a players folder of per-player snapshots. A current.yml
 * file records the latest id so lookups don't need to scan. Restoring reapplies the saved target
 * and each online player's snapshot from that folder, then asks RollbackManager to roll back from
 * the safepoint's timestamp.
 */
package com.dalvedor.dalvedor.backup;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.block.MaterialUtil;
import com.dalvedor.dalvedor.block.TargetBlockManager;
import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.rollback.RollbackManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SafePointManager {
    /**
     * The id has one-second resolution: two safepoints made in the same second get the same id and
     * folder, and the second writes over the first's files.
     */
    private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Plugin plugin;
    private final AuditLogger auditLogger;
    private final PlayerSnapshotManager snapshotManager;
    private final RollbackManager rollbackManager;
    private final Path safepointsDir;

    public SafePointManager(
            Plugin plugin,
            AuditLogger auditLogger,
            PlayerSnapshotManager snapshotManager,
            RollbackManager rollbackManager
    ) {
        this.plugin = plugin;
        this.auditLogger = auditLogger;
        this.snapshotManager = snapshotManager;
        this.rollbackManager = rollbackManager;
        this.safepointsDir = plugin.getDataFolder().toPath().resolve("safepoints");
    }

    public Optional<String> create(
            CommandSender sender,
            PluginConfig config,
            TargetBlockManager targetBlockManager,
            String reason
    ) {
        if (!config.safepoint().enabled()) {
            sender.sendMessage("DalveDor: safepoint esta desativado no config.");
            return Optional.empty();
        }

        String id = ID_FORMAT.format(LocalDateTime.now());
        Path directory = safepointsDir.resolve(id);
        Path players = directory.resolve("players");
        try {
            // Creating the players folder also creates the safepoint folder and safepointsDir
            // above it, so every later write in this method has a parent to write into.
            Files.createDirectories(players);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("id", id);
            yaml.set("timestamp", System.currentTimeMillis());
            yaml.set("reason", reason);
            yaml.set("enabled", config.enabled());
            yaml.set("scanner.max-blocks-per-player-per-scan", config.scanner().maxBlocksPerPlayerPerScan());
            // No target key is written when none is set; restore then reads a null and leaves the
            // current target alone.
            targetBlockManager.currentTarget().ifPresent(material -> yaml.set("target", MaterialUtil.key(material)));
            // Keys are sorted so the stored list is stable for the same set of materials.
            yaml.set("cursed-blocks", targetBlockManager.cursedMaterials().stream().map(MaterialUtil::key).sorted().toList());
            yaml.save(directory.resolve("safepoint.yml").toFile());

            YamlConfiguration current = new YamlConfiguration();
            current.set("current", id);
            // The pointer is updated before player snapshots are taken, so this safepoint becomes
            // current even if some of those saves fail.
            current.save(safepointsDir.resolve("current.yml").toFile());

            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each file is named uuid.yml to match restoreFromDirectory, and pruning is off so
                // these copies never count against the per-player snapshot limit. Failures come
                // back as empty and are not checked. With snapshots disabled in config, no player
                // files are written at all.
                snapshotManager.saveToDirectory(player, config, players, "safepoint-" + id, player.getUniqueId() + ".yml", false);
            }

            auditLogger.log("safepoint", sender.getName() + " created " + id + " reason=" + reason);
            sender.sendMessage("DalveDor: safepoint criado: " + id);
            return Optional.of(id);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to create DalveDor safepoint", exception);
            sender.sendMessage("DalveDor: falha ao criar safepoint: " + exception.getMessage());
            return Optional.empty();
        }
    }

    public void restore(CommandSender sender, PluginConfig config, TargetBlockManager targetBlockManager) {
        Optional<Path> latest = latestSafepointFile();
        if (latest.isEmpty()) {
            sender.sendMessage("DalveDor: nenhum safepoint encontrado.");
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(latest.get().toFile());
        // Falls back to the folder name, which is the id by construction.
        String id = yaml.getString("id", latest.get().getParent().getFileName().toString());
        // A missing timestamp becomes 0, and that 0 is what gets passed to the rollback.
        long timestamp = yaml.getLong("timestamp", 0L);
        String target = yaml.getString("target");
        if (target != null) {
            // An unparseable target name is skipped without stopping the rest of the restore.
            Optional<Material> material = MaterialUtil.parseMaterial(target);
            material.ifPresent(value -> targetBlockManager.setTarget(value, config, "safepoint restore " + id, true));
        }

        Path players = latest.get().getParent().resolve("players");
        int restoredPlayers = 0;
        // Only players online now are restored; files for offline players stay untouched.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (snapshotManager.restoreFromDirectory(player, players)) {
                restoredPlayers++;
            }
        }

        sender.sendMessage("DalveDor: safepoint " + id + " restaurou " + restoredPlayers + " snapshots. Iniciando rollback desde o marcador.");
        auditLogger.log("safepoint-restore", sender.getName() + " restoring " + id);
        // The rollback starts last, after the target and player snapshots are restored, using the
        // safepoint's creation time as its starting point.
        rollbackManager.rollbackSince(sender, config, timestamp, "safepoint " + id);
    }

    public void info(CommandSender sender) {
        Optional<Path> latest = latestSafepointFile();
        if (latest.isEmpty()) {
            sender.sendMessage("DalveDor: nenhum safepoint encontrado.");
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(latest.get().toFile());
        sender.sendMessage("DalveDor: safepoint atual");
        sender.sendMessage("- id: " + yaml.getString("id", "unknown"));
        // Printed as raw epoch milliseconds, or 0 when absent.
        sender.sendMessage("- timestamp: " + yaml.getLong("timestamp"));
        sender.sendMessage("- target: " + yaml.getString("target", "none"));
        // Only the number of cursed blocks is shown, not their names.
        sender.sendMessage("- blocos amaldicoados: " + yaml.getStringList("cursed-blocks").size());
        sender.sendMessage("- motivo: " + yaml.getString("reason", "manual"));
    }

    private Optional<Path> latestSafepointFile() {
        // Prefers the id recorded in current.yml. If that file, its id or the folder it names is
        // missing, the newest safepoint.yml by modification time is used instead.
        Path currentFile = safepointsDir.resolve("current.yml");
        if (Files.exists(currentFile)) {
            YamlConfiguration current = YamlConfiguration.loadConfiguration(currentFile.toFile());
            String id = current.getString("current");
            if (id != null) {
                Path file = safepointsDir.resolve(id).resolve("safepoint.yml");
                if (Files.exists(file)) {
                    return Optional.of(file);
                }
            }
        }
        if (!Files.isDirectory(safepointsDir)) {
            return Optional.empty();
        }
        try (Stream<Path> paths = Files.list(safepointsDir)) {
            // current.yml is a file, so the directory filter keeps it out of the scan.
            return paths.filter(Files::isDirectory)
                    .map(path -> path.resolve("safepoint.yml"))
                    .filter(Files::exists)
                    .max((left, right) -> {
                        try {
                            // Unreadable times compare as equal rather than failing the whole
                            // scan.
                            return Files.getLastModifiedTime(left).compareTo(Files.getLastModifiedTime(right));
                        } catch (IOException exception) {
                            return 0;
                        }
                    });
        } catch (IOException exception) {
            return Optional.empty();
        }
    }
}
