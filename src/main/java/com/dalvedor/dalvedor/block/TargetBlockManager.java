/*
 * Holds the current target block and, on a repeating scheduler task, picks a new one at random,
 * announcing it and recording each interval pick as a permanent curse in its own
 * CursedBlockRegistry. Candidates are materials that pass BlockFilter and are not yet cursed; once
 * every valid material is cursed, all valid materials become candidates again. Manual picks
 * through setTarget or forceNext change the target without adding curses. start begins the timer,
 * and shutdown stops it and flushes the registry.
 */
package com.dalvedor.dalvedor.block;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.chat.ChatNotifier;
import com.dalvedor.dalvedor.config.PluginConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TargetBlockManager {
    private final Plugin plugin;
    private final BlockFilter blockFilter;
    private final ChatNotifier chatNotifier;
    private final AuditLogger auditLogger;
    private final CursedBlockRegistry cursedBlockRegistry;

    private Material currentTarget;
    private long currentTargetSince;
    private BukkitTask task;

    public TargetBlockManager(Plugin plugin, BlockFilter blockFilter, ChatNotifier chatNotifier, AuditLogger auditLogger) {
        this.plugin = plugin;
        this.blockFilter = blockFilter;
        this.chatNotifier = chatNotifier;
        this.auditLogger = auditLogger;
        this.cursedBlockRegistry = new CursedBlockRegistry(plugin, auditLogger);
    }

    public void start(PluginConfig config) {
        // Cancelling first means repeated calls, such as after a reload, leave only one timer
        // running.
        stop();
        // Seconds become ticks at 20 per second with a floor of one second: 30 gives 600 ticks,
        // while 0 or a negative value gives 20.
        long intervalTicks = Math.max(20L, config.targetSelection().intervalSeconds() * 20L);
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Each run checks the config object passed to start; when it reports disabled, the
            // tick passes without a new pick.
            if (config.enabled()) {
                chooseRandom(config, "interval", true);
            }
        }, intervalTicks, intervalTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void shutdown() {
        stop();
        cursedBlockRegistry.shutdown();
    }

    public Optional<Material> currentTarget() {
        return Optional.ofNullable(currentTarget);
    }

    public long currentTargetSince() {
        return currentTargetSince;
    }

    public Set<Material> cursedMaterials() {
        return cursedBlockRegistry.snapshot();
    }

    public int cursedMaterialCount() {
        return cursedBlockRegistry.size();
    }

    private boolean chooseRandom(PluginConfig config, String reason, boolean addPermanentCurse) {
        List<Material> candidates = new ArrayList<>();
        for (Material material : Material.values()) {
            if (blockFilter.isValidTarget(material, config) && !cursedBlockRegistry.contains(material)) {
                candidates.add(material);
            }
        }
        // When every valid material is already cursed, the cursed filter is dropped so selection
        // can continue instead of failing.
        if (candidates.isEmpty()) {
            for (Material material : Material.values()) {
                if (blockFilter.isValidTarget(material, config)) {
                    candidates.add(material);
                }
            }
        }
        if (candidates.isEmpty()) {
            auditLogger.log("target-error", "No valid target block candidates");
            return false;
        }
        Material chosen = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        selectTarget(chosen, config, reason, true, addPermanentCurse);
        return true;
    }

    /**
     * Used for manual selection: it never adds a permanent curse, and returns false without
     * changing anything when the filter rejects the material.
     */
    public boolean setTarget(Material material, PluginConfig config, String reason, boolean announce) {
        return selectTarget(material, config, reason, announce, false);
    }

    private boolean selectTarget(Material material, PluginConfig config, String reason, boolean announce, boolean addPermanentCurse) {
        if (!blockFilter.isValidTarget(material, config)) {
            return false;
        }
        currentTarget = material;
        currentTargetSince = System.currentTimeMillis();
        // Only interval picks pass addPermanentCurse; add returns false for an existing curse,
        // which the log line reports as already cursed.
        boolean newlyCursed = addPermanentCurse && cursedBlockRegistry.add(material);
        auditLogger.log("target", "Selected " + MaterialUtil.key(material) + " by " + reason
                + (newlyCursed ? " (new permanent curse)" : addPermanentCurse ? " (already cursed)" : " (not added to permanent curses)"));
        if (announce && config.targetSelection().announceNewTarget()) {
            chatNotifier.broadcastTargetChange(material, config);
        }
        return true;
    }

    public boolean forceNext(CommandSender sender, PluginConfig config) {
        // Forced picks still prefer uncursed candidates but do not add the chosen block to the
        // curses, and the sender is told only on success.
        boolean success = chooseRandom(config, "command by " + sender.getName(), false);
        if (success) {
            sender.sendMessage("DalveDor: novo bloco sorteado.");
        }
        return success;
    }
}
