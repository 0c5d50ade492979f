/*
 * Turns a Bukkit FileConfiguration into a snapshot of plugin settings grouped into nested records.
 * The static load method reads every key with a fallback default, clamps numeric values into
 * allowed ranges, and hands material lists, protected regions and presets to private helpers that
 * build unmodifiable collections. After loading, only the enabled flag can change, through
 * setEnabled; any other change means calling load again. The class has no declared constructor, so
 * an instance made with new has every settings group null until load fills it, and callers are
 * expected to get instances from load.
 */
package com.dalvedor.dalvedor.config;

import com.dalvedor.dalvedor.block.MaterialUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class PluginConfig {
    private boolean enabled;
    private TargetSelection targetSelection;
    private ScannerSettings scanner;
    private StorageSettings storage;
    private RollbackSettings rollback;
    private SnapshotSettings snapshots;
    private BackupSettings backup;
    private SafepointSettings safepoint;
    private PerformanceSettings performance;
    private ProtectedBlocksSettings protectedBlocks;
    private PlayerSafetySettings playerSafety;
    private MessagesSettings messages;
    private DisplaySettings display;
    private Map<String, ProtectedRegion> protectedRegions;
    private Map<String, Preset> presets;

    /**
     * Each getter falls back to its default only when the key is absent; a value that is present
     * but out of range is corrected by the Math.max and Math.min wrappers instead.
     */
    public static PluginConfig load(FileConfiguration config) {
        PluginConfig loaded = new PluginConfig();
        loaded.enabled = config.getBoolean("enabled", true);
        // The interval has only a lower bound, so a configured 0 or -10 becomes 1 second, while
        // large values pass through unchanged.
        loaded.targetSelection = new TargetSelection(
                Math.max(1L, config.getLong("target-selection.interval-seconds", 30L)),
                config.getBoolean("target-selection.announce-new-target", true),
                materialSet(config.getStringList("target-selection.allowlist")),
                materialSet(config.getStringList("target-selection.blacklist")));
        // Tick interval is clamped to 1..1200, so 5000 becomes 1200; each radius is clamped to
        // 0..64, so -3 becomes 0 and 100 becomes 64; Set.copyOf drops duplicate world names and
        // gives an unmodifiable set, which is empty when the list is missing.
        loaded.scanner = new ScannerSettings(
                Math.max(1L, Math.min(1200L, config.getLong("scanner.interval-ticks", 20L))),
                Math.max(0, Math.min(64, config.getInt("scanner.radius-x", 7))),
                Math.max(0, Math.min(64, config.getInt("scanner.radius-y", 5))),
                Math.max(0, Math.min(64, config.getInt("scanner.radius-z", 7))),
                Math.max(1, config.getInt("scanner.max-blocks-per-player-per-scan", 60)),
                Math.max(1, config.getInt("scanner.max-blocks-per-tick", 150)),
                Set.copyOf(config.getStringList("scanner.enabled-worlds")));
        // The autosave interval is floored at 15 seconds, so a configured 5 is read as 15.
        loaded.storage = new StorageSettings(
                config.getBoolean("storage.save-on-chunk-unload", true),
                config.getBoolean("storage.save-on-disable", true),
                Math.max(15L, config.getLong("storage.autosave-interval-seconds", 120L)),
                config.getBoolean("storage.use-safe-write", true));
        // Both limits are floored at 1, so a per-tick limit of 0 cannot stall a rollback and a
        // confirmation threshold of 0 becomes 1.
        loaded.rollback = new RollbackSettings(
                config.getBoolean("rollback.enabled", true),
                Math.max(1, config.getInt("rollback.max-blocks-restored-per-tick", 150)),
                Math.max(1, config.getInt("rollback.require-confirmation-above-blocks", 1000)));
        // The interval defaults to 0 and is floored at 0, so negative values also end up as 0,
        // while the snapshot cap is at least 1.
        loaded.snapshots = new SnapshotSettings(
                config.getBoolean("snapshots.enabled", true),
                config.getBoolean("snapshots.auto-save-before-chaos", true),
                config.getBoolean("snapshots.auto-save-before-dangerous-preset", true),
                Math.max(0L, config.getLong("snapshots.auto-save-interval-minutes", 0L)),
                Math.max(1, config.getInt("snapshots.max-snapshots-per-player", 5)));
        // Compression is lower-cased with Locale.ROOT so "FAST" and "fast" read the same
        // regardless of server locale; the write limit is floored at 128 KB/s and the minimum TPS
        // at 0.
        loaded.backup = new BackupSettings(
                config.getBoolean("backup.full-backup-enabled", true),
                config.getBoolean("backup.automatic-full-backup", false),
                config.getBoolean("backup.require-no-players-online", false),
                config.getString("backup.compression", "fast").toLowerCase(Locale.ROOT),
                Math.max(128, config.getInt("backup.write-limit-kb-per-second", 2048)),
                Math.max(1, config.getInt("backup.max-backups", 5)),
                config.getBoolean("backup.pause-chaos-during-backup", true),
                Math.max(0.0D, config.getDouble("backup.min-tps-to-start-backup", 19.0D)),
                config.getBoolean("backup.warn-before-backup", true));
        loaded.safepoint = new SafepointSettings(
                config.getBoolean("safepoint.enabled", true),
                config.getBoolean("safepoint.create-before-start", true),
                config.getBoolean("safepoint.create-before-dangerous-preset", true));
        // Minimum TPS has a floor of 1.0 but no ceiling.
        loaded.performance = new PerformanceSettings(
                Math.max(1.0D, config.getDouble("performance.min-tps", 18.0D)),
                config.getBoolean("performance.pause-if-tps-below", true),
                config.getBoolean("performance.emergency-disable-on-repeated-errors", true),
                config.getBoolean("performance.reduce-activity-while-backup-running", true));
        loaded.protectedBlocks = new ProtectedBlocksSettings(
                config.getBoolean("protected-blocks.containers", true),
                config.getBoolean("protected-blocks.portals", true),
                config.getBoolean("protected-blocks.technical-blocks", true),
                config.getBoolean("protected-blocks.spawners", true),
                config.getBoolean("protected-blocks.valuable-blocks", false));
        // Remembered-location time is at least 1 second.
        loaded.playerSafety = new PlayerSafetySettings(
                config.getBoolean("player-safety.rescue-from-void", true),
                Math.max(1, config.getInt("player-safety.remember-last-safe-location-seconds", 10)));
        // Both the announcement threshold and the cooldown are floored at 1.
        loaded.messages = new MessagesSettings(
                config.getBoolean("messages.enabled", true),
                config.getBoolean("messages.broadcast-target-change", true),
                config.getBoolean("messages.broadcast-removals", true),
                config.getBoolean("messages.only-nearby-player", false),
                Math.max(1, config.getInt("messages.min-removed-to-announce", 1)),
                Math.max(1, config.getInt("messages.cooldown-seconds", 3)));
        loaded.display = new DisplaySettings(
                config.getBoolean("display.show-title", true),
                config.getBoolean("display.show-actionbar", true),
                config.getBoolean("display.play-sound", true),
                config.getBoolean("display.open-preview-gui", true));
        // A missing section yields an empty map from the helper rather than null, so callers can
        // iterate without a null check.
        loaded.protectedRegions = protectedRegions(config.getConfigurationSection("protected-regions"));
        loaded.presets = presets(config.getConfigurationSection("presets"));
        return loaded;
    }

    /**
     * Names that MaterialUtil.parseMaterial cannot resolve give an empty Optional and are dropped
     * silently; repeated names collapse into one entry, and the returned set is an unmodifiable
     * view.
     */
    private static Set<Material> materialSet(List<String> values) {
        Set<Material> materials = new HashSet<>();
        for (String value : values) {
            MaterialUtil.parseMaterial(value).ifPresent(materials::add);
        }
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Only direct child keys are read, and each key becomes the region name with its original case
     * kept, unlike preset keys.
     */
    private static Map<String, ProtectedRegion> protectedRegions(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<String, ProtectedRegion> regions = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String path = key + ".";
            // Regions are opt-in: an entry with no enabled key defaults to false and is skipped.
            if (!section.getBoolean(path + "enabled", false)) {
                continue;
            }
            List<Integer> min = section.getIntegerList(path + "min");
            List<Integer> max = section.getIntegerList(path + "max");
            // A corner with a count other than three, such as [1, 2], makes the whole region skip
            // instead of failing the load.
            if (min.size() != 3 || max.size() != 3) {
                continue;
            }
            // Corners are normalized per axis so the stored min is never above the stored max; for
            // example min [10, 70, -5] and max [0, 60, 5] become min (0, 60, -5) and max (10, 70,
            // 5), and a missing world defaults to "world".
            regions.put(key, new ProtectedRegion(key,
                    section.getString(path + "world", "world"),
                    Math.min(min.get(0), max.get(0)),
                    Math.min(min.get(1), max.get(1)),
                    Math.min(min.get(2), max.get(2)),
                    Math.max(min.get(0), max.get(0)),
                    Math.max(min.get(1), max.get(1)),
                    Math.max(min.get(2), max.get(2))));
        }
        return Collections.unmodifiableMap(regions);
    }

    /**
     * Presets are stored under the lower-cased key for case-insensitive lookup while the Preset
     * keeps the key as written; two keys differing only in case land on the same map entry and the
     * later one in iteration replaces the earlier.
     */
    private static Map<String, Preset> presets(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<String, Preset> map = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String path = key + ".";
            map.put(key.toLowerCase(Locale.ROOT), new Preset(key,
                    section.getInt(path + "max-blocks-per-player-per-scan", -1),
                    section.getBoolean(path + "backup-before-start", false),
                    section.getBoolean(path + "safepoint-before-start", false),
                    section.getBoolean(path + "require-safepoint-before-start", false),
                    section.getBoolean(path + "recommend-full-backup", false)));
        }
        return Collections.unmodifiableMap(map);
    }

    public boolean enabled() { return enabled; }
    /**
     * This is the only setter; every other setting stays as loaded.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public TargetSelection targetSelection() { return targetSelection; }
    public ScannerSettings scanner() { return scanner; }
    public StorageSettings storage() { return storage; }
    public RollbackSettings rollback() { return rollback; }
    public SnapshotSettings snapshots() { return snapshots; }
    public BackupSettings backup() { return backup; }
    public SafepointSettings safepoint() { return safepoint; }
    public PerformanceSettings performance() { return performance; }
    public ProtectedBlocksSettings protectedBlocks() { return protectedBlocks; }
    public PlayerSafetySettings playerSafety() { return playerSafety; }
    public MessagesSettings messages() { return messages; }
    public DisplaySettings display() { return display; }
    public Map<String, ProtectedRegion> protectedRegions() { return protectedRegions; }
    public Map<String, Preset> presets() { return presets; }

    /**
     * Both sets come from materialSet, so they are unmodifiable and hold only names that resolved
     * to materials.
     */
    public record TargetSelection(long intervalSeconds, boolean announceNewTarget, Set<Material> allowlist, Set<Material> blacklist) {
    }

    /**
     * Values arrive already clamped by load: interval 1..1200 ticks, radii 0..64 and per-scan and
     * per-tick limits at least 1.
     */
    public record ScannerSettings(long intervalTicks, int radiusX, int radiusY, int radiusZ,
                                  int maxBlocksPerPlayerPerScan, int maxBlocksPerTick, Set<String> enabledWorlds) {
    }

    public record StorageSettings(boolean saveOnChunkUnload, boolean saveOnDisable,
                                  long autosaveIntervalSeconds, boolean useSafeWrite) {
    }

    public record RollbackSettings(boolean enabled, int maxBlocksRestoredPerTick,
                                   int requireConfirmationAboveBlocks) {
    }

    public record SnapshotSettings(boolean enabled, boolean autoSaveBeforeChaos,
                                   boolean autoSaveBeforeDangerousPreset,
                                   long autoSaveIntervalMinutes, int maxSnapshotsPerPlayer) {
    }

    public record BackupSettings(boolean fullBackupEnabled, boolean automaticFullBackup,
                                 boolean requireNoPlayersOnline, String compression,
                                 int writeLimitKbPerSecond, int maxBackups,
                                 boolean pauseChaosDuringBackup, double minTpsToStartBackup,
                                 boolean warnBeforeBackup) {
    }

    public record SafepointSettings(boolean enabled, boolean createBeforeStart,
                                    boolean createBeforeDangerousPreset) {
    }

    public record PerformanceSettings(double minTps, boolean pauseIfTpsBelow,
                                      boolean emergencyDisableOnRepeatedErrors,
                                      boolean reduceActivityWhileBackupRunning) {
    }

    public record ProtectedBlocksSettings(boolean containers, boolean portals, boolean technicalBlocks,
                                          boolean spawners, boolean valuableBlocks) {
    }

    public record PlayerSafetySettings(boolean rescueFromVoid, int rememberLastSafeLocationSeconds) {
    }

    public record MessagesSettings(boolean enabled, boolean broadcastTargetChange, boolean broadcastRemovals,
                                   boolean onlyNearbyPlayer, int minRemovedToAnnounce, int cooldownSeconds) {
    }

    public record DisplaySettings(boolean showTitle, boolean showActionbar, boolean playSound,
                                  boolean openPreviewGui) {
    }

    /**
     * Bounds are inclusive on both ends and load guarantees min is not greater than max on each
     * axis.
     */
    public record ProtectedRegion(String name, String world, int minX, int minY, int minZ,
                                  int maxX, int maxY, int maxZ) {
        public boolean contains(String worldName, int x, int y, int z) {
            // The world name must match exactly and case-sensitively, and a null worldName gives
            // false; with x bounds 0..10, x = 10 is inside and x = 11 is not.
            return world.equals(worldName)
                    && x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    /**
     * maxBlocksPerPlayerPerScan is -1 when the preset does not set it.
     */
    public record Preset(String name, int maxBlocksPerPlayerPerScan, boolean backupBeforeStart,
                         boolean safepointBeforeStart, boolean requireSafepointBeforeStart,
                         boolean recommendFullBackup) {
        /**
         * A new mutable list is built on each call, empty when neither flag is set, with the
         * safepoint warning always ahead of the backup one; backupBeforeStart and
         * safepointBeforeStart never add a warning.
         */
        public List<String> warnings() {
            List<String> warnings = new ArrayList<>();
            if (requireSafepointBeforeStart) {
                warnings.add("requires safepoint before start");
            }
            if (recommendFullBackup) {
                warnings.add("full backup recommended");
            }
            return warnings;
        }
    }
}
