/*
 * Starts and stops the whole plugin. On enable it loads the config and builds the managers in
 * dependency order, passing some of them to others as method references. It then registers the
 * listeners and the dalvedor command, queues storage loads for chunks that are already loaded, and
 * starts the background work. Enable, config reload and panic resume all start the recurring tasks
 * through one shared path, which the panic state can limit. The plugin instance owns every manager
 * and exposes each one through an accessor. The executor of the dalvedor command receives the
 * plugin instance itself.
 */
package com.dalvedor.dalvedor;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.backup.BackupManager;
import com.dalvedor.dalvedor.backup.PlayerSnapshotManager;
import com.dalvedor.dalvedor.backup.SafePointManager;
import com.dalvedor.dalvedor.block.BlockFilter;
import com.dalvedor.dalvedor.block.TargetBlockManager;
import com.dalvedor.dalvedor.chat.ChatNotifier;
import com.dalvedor.dalvedor.command.DalveDorCommand;
import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.gui.BlockPreviewGui;
import com.dalvedor.dalvedor.listener.ChunkStorageListener;
import com.dalvedor.dalvedor.listener.PlayerListener;
import com.dalvedor.dalvedor.rollback.RollbackManager;
import com.dalvedor.dalvedor.safety.PanicManager;
import com.dalvedor.dalvedor.safety.ProtectionManager;
import com.dalvedor.dalvedor.safety.TpsMonitor;
import com.dalvedor.dalvedor.scan.ProximityScanner;
import com.dalvedor.dalvedor.stats.StatsManager;
import com.dalvedor.dalvedor.storage.ChunkKey;
import com.dalvedor.dalvedor.storage.RemovedBlockStore;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DalveDorPlugin extends JavaPlugin {
    /**
     * Replaced on each reload. The listeners read it through the this::pluginConfig supplier, so
     * they always see the current value, never the one from startup.
     */
    private PluginConfig pluginConfig;
    private AuditLogger auditLogger;
    private RemovedBlockStore removedBlockStore;
    private TpsMonitor tpsMonitor;
    private PanicManager panicManager;
    private ProtectionManager protectionManager;
    private StatsManager statsManager;
    private ChatNotifier chatNotifier;
    private BlockPreviewGui blockPreviewGui;
    private TargetBlockManager targetBlockManager;
    private ProximityScanner proximityScanner;
    private RollbackManager rollbackManager;
    private BackupManager backupManager;
    private PlayerSnapshotManager playerSnapshotManager;
    private SafePointManager safePointManager;

    @Override
    public void onEnable() {
        // This writes the bundled config.yml only when no file exists yet, so getConfig below
        // reads the admin's file once it is present.
        saveDefaultConfig();
        pluginConfig = PluginConfig.load(getConfig());

        auditLogger = new AuditLogger(this);
        removedBlockStore = new RemovedBlockStore(this, auditLogger);
        tpsMonitor = new TpsMonitor(this);
        panicManager = new PanicManager(auditLogger);
        protectionManager = new ProtectionManager();
        statsManager = new StatsManager();
        chatNotifier = new ChatNotifier();
        blockPreviewGui = new BlockPreviewGui();

        // The same ProtectionManager instance goes to this filter, to the scanner and to
        // PlayerListener, so all three share one protection state.
        BlockFilter blockFilter = new BlockFilter(protectionManager);
        targetBlockManager = new TargetBlockManager(this, blockFilter, chatNotifier, auditLogger);
        backupManager = new BackupManager(this, auditLogger);
        // The rollback manager receives method references, not the managers, so the target start
        // time and the backup-running flag are read when it uses them, not fixed here.
        rollbackManager = new RollbackManager(
                this,
                removedBlockStore,
                auditLogger,
                targetBlockManager::currentTargetSince,
                backupManager::isRunning
        );
        playerSnapshotManager = new PlayerSnapshotManager(this, auditLogger);
        safePointManager = new SafePointManager(this, auditLogger, playerSnapshotManager, rollbackManager);
        // The scanner also gets backupManager::isRunning, so it checks whether a backup is running
        // each time it uses the flag.
        proximityScanner = new ProximityScanner(
                this,
                removedBlockStore,
                protectionManager,
                statsManager,
                chatNotifier,
                panicManager,
                tpsMonitor,
                auditLogger,
                backupManager::isRunning
        );

        // Chunks that loaded before the plugin enabled raise no new load event, so the listener
        // would not see them. loadAlreadyLoadedChunks queues them instead.
        registerListeners();
        registerCommand();
        loadAlreadyLoadedChunks();

        tpsMonitor.start();
        startRuntimeTasks();
        if (pluginConfig.snapshots().autoSaveBeforeChaos()) {
            playerSnapshotManager.saveAllOnline(pluginConfig, "startup-before-chaos");
        }
        // The safepoint is created under the console sender because no player starts it at
        // startup.
        if (pluginConfig.safepoint().createBeforeStart()) {
            safePointManager.create(Bukkit.getConsoleSender(), pluginConfig, targetBlockManager, "startup");
        }
        auditLogger.log("enable", "DalveDor enabled");
        getLogger().info("DalveDor enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because a failure partway through onEnable, such as the
        // missing-command exception, leaves the later fields unassigned. Scanning and targeting
        // stop before the store is flushed, and the audit logger shuts down last so that the
        // disable entry is queued before its executor drains.
        if (proximityScanner != null) {
            proximityScanner.stop();
        }
        if (targetBlockManager != null) {
            targetBlockManager.shutdown();
        }
        if (playerSnapshotManager != null) {
            playerSnapshotManager.stopAutoSnapshots();
        }
        if (removedBlockStore != null) {
            // If the config never loaded, the store still saves by default.
            removedBlockStore.flushAndShutdown(pluginConfig == null || pluginConfig.storage().saveOnDisable());
        }
        if (tpsMonitor != null) {
            tpsMonitor.stop();
        }
        if (backupManager != null) {
            backupManager.shutdown();
        }
        if (auditLogger != null) {
            auditLogger.log("disable", "DalveDor disabled");
            auditLogger.shutdown();
        }
    }

    /**
     * This rereads config.yml from disk and builds a new config, then starts the runtime tasks
     * again with it. If panic is active, startRuntimeTasks leaves scanning and targeting stopped.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        pluginConfig = PluginConfig.load(getConfig());
        startRuntimeTasks();
    }

    /**
     * The panic state is set first, so a reload during panic skips restarting the scanner. Only
     * scanning and targeting stop here; autosave and the player snapshots keep running, and the
     * removed-block data is saved asynchronously.
     */
    public void activatePanic(CommandSender sender, String reason) {
        panicManager.panic(sender, reason);
        proximityScanner.stop();
        targetBlockManager.stop();
        removedBlockStore.saveAllAsync();
    }

    /**
     * startRuntimeTasks skips scanning and targeting while isPanic is true, so the resume call
     * must come first.
     */
    public void resumeFromPanic(CommandSender sender) {
        panicManager.resume(sender);
        startRuntimeTasks();
    }

    /**
     * Autosave and the automatic snapshots start whatever the panic state is. Only the two
     * block-changing tasks below depend on it.
     */
    private void startRuntimeTasks() {
        removedBlockStore.startAutosave(pluginConfig);
        playerSnapshotManager.startAutoSnapshots(pluginConfig);
        // A reload can arrive while panic is active. Scanning and targeting then stay stopped,
        // and resume starts them.
        if (panicManager.isPanic()) {
            return;
        }
        targetBlockManager.start(pluginConfig);
        // The scanner receives cursedMaterials as a method reference, so it reads the target
        // manager's current set each time it uses it.
        proximityScanner.start(pluginConfig, targetBlockManager::cursedMaterials);
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new ChunkStorageListener(removedBlockStore, this::pluginConfig), this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(protectionManager, this::pluginConfig), this);
    }

    private void registerCommand() {
        // getCommand returns null when plugin.yml does not declare the command. The exception then
        // aborts enable.
        PluginCommand command = getCommand("dalvedor");
        if (command == null) {
            throw new IllegalStateException("Command dalvedor missing from plugin.yml");
        }
        // One instance handles both running the command and completing its tab input.
        DalveDorCommand executor = new DalveDorCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void loadAlreadyLoadedChunks() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                removedBlockStore.loadChunkAsync(ChunkKey.from(chunk));
            }
        }
    }

    public PluginConfig pluginConfig() {
        return pluginConfig;
    }

    public AuditLogger auditLogger() {
        return auditLogger;
    }

    public RemovedBlockStore removedBlockStore() {
        return removedBlockStore;
    }

    public TpsMonitor tpsMonitor() {
        return tpsMonitor;
    }

    public PanicManager panicManager() {
        return panicManager;
    }

    public StatsManager statsManager() {
        return statsManager;
    }

    public TargetBlockManager targetBlockManager() {
        return targetBlockManager;
    }

    public ProximityScanner proximityScanner() {
        return proximityScanner;
    }

    public RollbackManager rollbackManager() {
        return rollbackManager;
    }

    public BackupManager backupManager() {
        return backupManager;
    }

    public PlayerSnapshotManager playerSnapshotManager() {
        return playerSnapshotManager;
    }

    public SafePointManager safePointManager() {
        return safePointManager;
    }

    public BlockPreviewGui blockPreviewGui() {
        return blockPreviewGui;
    }
}
