/*
 * Periodically clears blocks of the cursed materials in a box around each online player and
 * records each new removal in the store. A scan first updates the TPS pause and stops when the
 * plugin is disabled or paused, or when a backup runs with the backup pause option on. It then
 * walks the players, sharing one budget of new removals, and passes per-material totals to stats,
 * chat and the audit log. simulate runs the same walk without changing any block. A clean scan
 * resets the panic error streak, and any throwable is logged and counted toward a panic.
 */
package com.dalvedor.dalvedor.scan;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.chat.ChatNotifier;
import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.safety.PanicManager;
import com.dalvedor.dalvedor.safety.ProtectionManager;
import com.dalvedor.dalvedor.safety.TpsMonitor;
import com.dalvedor.dalvedor.stats.StatsManager;
import com.dalvedor.dalvedor.storage.BlockKey;
import com.dalvedor.dalvedor.storage.ChunkKey;
import com.dalvedor.dalvedor.storage.RemovedBlockRecord;
import com.dalvedor.dalvedor.storage.RemovedBlockStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class ProximityScanner {
    /**
     * The number of touched chunks at which a simulation recommends a backup.
     */
    private static final int BACKUP_RECOMMENDATION_CHUNKS = 5;

    private final Plugin plugin;
    private final RemovedBlockStore store;
    private final ProtectionManager protectionManager;
    private final StatsManager statsManager;
    private final ChatNotifier chatNotifier;
    private final PanicManager panicManager;
    private final TpsMonitor tpsMonitor;
    private final AuditLogger auditLogger;
    private final BooleanSupplier backupRunning;
    private BukkitTask task;

    public ProximityScanner(
            Plugin plugin,
            RemovedBlockStore store,
            ProtectionManager protectionManager,
            StatsManager statsManager,
            ChatNotifier chatNotifier,
            PanicManager panicManager,
            TpsMonitor tpsMonitor,
            AuditLogger auditLogger,
            BooleanSupplier backupRunning
    ) {
        this.plugin = plugin;
        this.store = store;
        this.protectionManager = protectionManager;
        this.statsManager = statsManager;
        this.chatNotifier = chatNotifier;
        this.panicManager = panicManager;
        this.tpsMonitor = tpsMonitor;
        this.auditLogger = auditLogger;
        this.backupRunning = backupRunning;
    }

    /**
     * The config and supplier are captured for the task's lifetime, so config changes need a new
     * start; the supplier is queried again on every scan.
     */
    public void start(PluginConfig config, Supplier<Set<Material>> cursedMaterialsSupplier) {
        stop();
        long interval = config.scanner().intervalTicks();
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> scan(config, cursedMaterialsSupplier), interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void scan(PluginConfig config, Supplier<Set<Material>> cursedMaterialsSupplier) {
        try {
            // TPS is updated before the enabled check, so a pause or a recovery is tracked even
            // while the plugin is disabled.
            panicManager.updateTpsPause(config, tpsMonitor.currentTps());
            if (!config.enabled() || panicManager.isPaused()) {
                return;
            }
            if (backupRunning.getAsBoolean() && config.backup().pauseChaosDuringBackup()) {
                return;
            }

            Set<Material> cursedMaterials = cursedMaterialsSupplier.get();
            // One budget of new removals shared by all players in this scan; each player's fresh
            // removals are subtracted in turn.
            int remainingGlobal = config.scanner().maxBlocksPerTick();
            List<Player> onlinePlayers = List.copyOf(Bukkit.getOnlinePlayers());
            for (Player player : onlinePlayers) {
                ScanOutcome outcome = scanPlayer(player, cursedMaterials, config, remainingGlobal, true);
                remainingGlobal -= outcome.newRemovals();
                // Notifications use removed, which also includes blocks cleared again at already
                // recorded positions.
                if (outcome.removed() > 0) {
                    for (var removal : outcome.removedByMaterial().entrySet()) {
                        statsManager.recordRemoval(removal.getKey(), player, removal.getValue());
                        chatNotifier.announceRemoval(player, removal.getKey(), removal.getValue(), config);
                        auditLogger.log("removal", removal.getValue() + " " + removal.getKey().name() + " near " + player.getName());
                    }
                }
            }
            panicManager.clearErrorStreak();
        } catch (Throwable throwable) {
            // Errors are logged and counted; three in a row cause a panic when emergency disable
            // is configured.
            plugin.getLogger().log(Level.WARNING, "DalveDor scanner failed", throwable);
            panicManager.recordError(config, throwable);
        }
    }

    public SimulationResult simulate(Player player, Set<Material> cursedMaterials, PluginConfig config) {
        // Runs without changes using the full global budget; matches counts every candidate, even
        // ones the limits or protection would have kept.
        ScanOutcome outcome = scanPlayer(player, cursedMaterials, config, config.scanner().maxBlocksPerTick(), false);
        // Integer division halves the per-player limit; with a limit of 50, 26 matches rate alto,
        // while exactly 25 rate baixo but still recommend a safepoint.
        String risk = outcome.matches() > config.scanner().maxBlocksPerPlayerPerScan() / 2 ? "alto" : "baixo";
        boolean recommendSafepoint = outcome.matches() >= config.scanner().maxBlocksPerPlayerPerScan() / 2;
        boolean recommendBackup = outcome.chunksTouched() >= BACKUP_RECOMMENDATION_CHUNKS;
        return new SimulationResult(cursedMaterials.size(), player.getName(), outcome.matches(), outcome.chunksTouched(), risk, recommendSafepoint, recommendBackup);
    }

    private ScanOutcome scanPlayer(Player player, Set<Material> cursedMaterials, PluginConfig config, int remainingGlobal, boolean destructive) {
        World world = player.getWorld();
        // Players in worlds that are not listed get no scan.
        if (!config.scanner().enabledWorlds().contains(world.getName())) {
            return ScanOutcome.empty();
        }

        int baseX = player.getLocation().getBlockX();
        int baseY = player.getLocation().getBlockY();
        int baseZ = player.getLocation().getBlockZ();
        int minX = baseX - config.scanner().radiusX();
        int maxX = baseX + config.scanner().radiusX();
        // Only Y is clamped to the world's build range; X and Z always span the full radius.
        int minY = Math.max(world.getMinHeight(), baseY - config.scanner().radiusY());
        int maxY = Math.min(world.getMaxHeight() - 1, baseY + config.scanner().radiusY());
        int minZ = baseZ - config.scanner().radiusZ();
        int maxZ = baseZ + config.scanner().radiusZ();
        // An arithmetic shift maps block coordinates to chunk coordinates, including negatives: X
        // from -5 to 20 covers chunks -1 to 1.
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;

        List<ScanChunk> scanChunks = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Unloaded world chunks are skipped, never loaded.
                if (world.isChunkLoaded(chunkX, chunkZ)) {
                    scanChunks.add(new ScanChunk(chunkX, chunkZ, new ChunkKey(world.getName(), chunkX, chunkZ)));
                }
            }
        }
        if (scanChunks.isEmpty()) {
            return ScanOutcome.empty();
        }

        UUID playerId = player.getUniqueId();
        int removed = 0;
        int newRemovals = 0;
        int matches = 0;
        Set<ChunkKey> chunksTouched = new LinkedHashSet<>();
        Map<Material, Integer> removedByMaterial = new LinkedHashMap<>();

        for (ScanChunk scanChunk : scanChunks) {
            ChunkKey chunkKey = scanChunk.key();
            // Chunks whose records are not yet in the store are requested asynchronously and
            // skipped, to be processed on a later scan.
            if (!store.isChunkLoaded(chunkKey)) {
                store.loadChunkAsync(chunkKey);
                continue;
            }
            // Clips the box to this chunk's 16-block span so each column is visited once.
            int chunkMinX = Math.max(minX, scanChunk.x() << 4);
            int chunkMaxX = Math.min(maxX, (scanChunk.x() << 4) + 15);
            int chunkMinZ = Math.max(minZ, scanChunk.z() << 4);
            int chunkMaxZ = Math.min(maxZ, (scanChunk.z() << 4) + 15);

            for (int x = chunkMinX; x <= chunkMaxX; x++) {
                for (int z = chunkMinZ; z <= chunkMaxZ; z++) {
                    for (int y = minY; y <= maxY; y++) {
                        Block block = world.getBlockAt(x, y, z);
                        Material material = block.getType();
                        BlockKey blockKey = BlockKey.from(block);
                        if (store.isRemoved(blockKey)) {
                            // Already-recorded positions are cleared again without counting against the limits.
                            if (!material.isAir()) {
                                matches++;
                                chunksTouched.add(chunkKey);
                                if (destructive) {
                                    // Passing false skips physics updates for neighbouring blocks.
                                    block.setType(Material.AIR, false);
                                    removed++;
                                    removedByMaterial.merge(material, 1, Integer::sum);
                                }
                            }
                            continue;
                        }
                        if (!cursedMaterials.contains(material)) {
                            continue;
                        }

                        matches++;
                        chunksTouched.add(chunkKey);
                        // Fresh removals stop at the per-player cap or the remaining global
                        // budget, whichever comes first; protected blocks still count as matches.
                        if (destructive
                                && newRemovals < config.scanner().maxBlocksPerPlayerPerScan()
                                && newRemovals < remainingGlobal
                                && !protectionManager.isProtected(block, player, config)) {
                            // The full block state is captured before clearing, since afterwards
                            // the block would read as air.
                            String blockData = block.getBlockData().getAsString(false);
                            store.recordRemoval(new RemovedBlockRecord(world.getName(), x, y, z, blockData, material, System.currentTimeMillis(), playerId, player.getName(), "proximity-scan"));
                            block.setType(Material.AIR, false);
                            removed++;
                            newRemovals++;
                            removedByMaterial.merge(material, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        // removed includes re-cleared recorded blocks, while newRemovals counts only fresh ones;
        // the map is returned as an unmodifiable copy.
        return new ScanOutcome(removed, newRemovals, matches, chunksTouched.size(), Map.copyOf(removedByMaterial));
    }

    /**
     * blocksThatWouldBeRemoved carries the match count, which can exceed what the limits and
     * protection would actually allow.
     */
    public record SimulationResult(
            int cursedMaterialCount,
            String playerName,
            int blocksThatWouldBeRemoved,
            int chunksAffected,
            String risk,
            boolean recommendSafepoint,
            boolean recommendBackup
    ) {
    }

    /**
     * removed drives the notifications, newRemovals the global budget, and matches and
     * chunksTouched the simulation.
     */
    private record ScanOutcome(int removed, int newRemovals, int matches, int chunksTouched, Map<Material, Integer> removedByMaterial) {
        private static ScanOutcome empty() {
            return new ScanOutcome(0, 0, 0, 0, Map.of());
        }
    }

    private record ScanChunk(int x, int z, ChunkKey key) {
    }
}
