/*
 * Turns rollback commands into record filters and runs at most one restore session at a time. Each
 * command builds a predicate and passes it to request. Request checks the config and whether a
 * backup or session blocks a start, then asks the store for matching records through a future.
 * Back on the main server thread it either starts a session or keeps the records as the sender's
 * pending rollback until confirm. The active session is held in one field that the session's
 * completion callback clears.
 */
package com.dalvedor.dalvedor.rollback;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.storage.RemovedBlockRecord;
import com.dalvedor.dalvedor.storage.RemovedBlockStore;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class RollbackManager {
    private final Plugin plugin;
    private final RemovedBlockStore store;
    private final AuditLogger auditLogger;
    /**
     * Read when a command runs, giving the timestamp from which "last target" records count.
     */
    private final LongSupplier currentTargetSince;
    private final BooleanSupplier backupRunning;
    /**
     * One pending rollback per sender key; a newer request from the same sender replaces the older
     * one.
     */
    private final Map<String, PendingRollback> pending = new ConcurrentHashMap<>();
    /**
     * Null when idle; otherwise the session last started, which may already have finished or been
     * cancelled.
     */
    private RollbackSession activeSession;

    public RollbackManager(
            Plugin plugin,
            RemovedBlockStore store,
            AuditLogger auditLogger,
            LongSupplier currentTargetSince,
            BooleanSupplier backupRunning
    ) {
        this.plugin = plugin;
        this.store = store;
        this.auditLogger = auditLogger;
        this.currentTargetSince = currentTargetSince;
        this.backupRunning = backupRunning;
    }

    public void rollbackLast(CommandSender sender, PluginConfig config) {
        // Captured once at command time, so records with a timestamp at or after this value match.
        final long since = currentTargetSince.getAsLong();
        request(sender, config, "last target", record -> record.timestamp() >= since, false);
    }

    public void rollbackDuration(CommandSender sender, PluginConfig config, String value) {
        Duration duration = parseDuration(value);
        if (duration == null) {
            sender.sendMessage("DalveDor: duracao invalida. Use 5m, 10m, 1h.");
            return;
        }
        // Example: "10m" gives 600000 ms, so only records removed in the last ten minutes match.
        long since = System.currentTimeMillis() - duration.toMillis();
        request(sender, config, "last " + value, record -> record.timestamp() >= since, false);
    }

    public void rollbackRadius(CommandSender sender, PluginConfig config, int radius) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("DalveDor: rollback radius precisa ser executado por jogador.");
            return;
        }

        // Example: a radius of 300 is clamped to 256 and 0 becomes 1; any radius above 64 always
        // needs confirm.
        int limitedRadius = Math.max(1, Math.min(256, radius));
        int radiusSquared = limitedRadius * limitedRadius;
        Location center = player.getLocation();
        String world = center.getWorld().getName();
        // Records in other worlds never match. The distance is compared squared to avoid a square
        // root: offsets 3, 4, 0 give 25, which is within radius 5 (25).
        request(sender, config, "radius " + limitedRadius, record -> {
            if (!record.worldName().equals(world)) {
                return false;
            }
            int dx = record.x() - center.getBlockX();
            int dy = record.y() - center.getBlockY();
            int dz = record.z() - center.getBlockZ();
            return (dx * dx + dy * dy + dz * dz) <= radiusSquared;
        }, limitedRadius > 64);
    }

    public void rollbackPlayer(CommandSender sender, PluginConfig config, String playerName) {
        // Case-insensitive comparison of names; records with no cause name never match.
        String needle = playerName.toLowerCase(Locale.ROOT);
        request(sender, config, "player " + playerName,
                record -> record.causeName() != null && record.causeName().toLowerCase(Locale.ROOT).equals(needle),
                false);
    }

    public void rollbackAll(CommandSender sender, PluginConfig config) {
        // Every record matches, and confirmation is always required whatever the count.
        request(sender, config, "all", record -> true, true);
    }

    public void rollbackSince(CommandSender sender, PluginConfig config, long timestamp, String description) {
        request(sender, config, description, record -> record.timestamp() >= timestamp, false);
    }

    public void confirm(CommandSender sender, PluginConfig config) {
        // Removing consumes the request, so a second confirm reports nothing pending. The enabled
        // check in request() is not repeated here.
        PendingRollback rollback = pending.remove(senderKey(sender));
        if (rollback == null) {
            sender.sendMessage("DalveDor: nao ha rollback pendente.");
            return;
        }
        if (!canStart(sender)) {
            // Kept, so it can be confirmed once the running session or backup ends.
            pending.put(senderKey(sender), rollback);
            return;
        }
        // Starts the records collected when the request was made; the store is not queried again.
        startSession(sender, config, rollback.description(), rollback.records());
    }

    /**
     * The pending request is dropped first. The running session is cancelled whoever started it,
     * and it only stops on its next tick.
     */
    public void cancel(CommandSender sender) {
        pending.remove(senderKey(sender));
        if (activeSession != null && activeSession.isRunning()) {
            activeSession.cancel();
            sender.sendMessage("DalveDor: rollback ativo cancelado.");
            return;
        }
        sender.sendMessage("DalveDor: nenhuma sessao ativa para cancelar.");
    }

    public boolean hasActiveSession() {
        return activeSession != null && activeSession.isRunning();
    }

    private void request(
            CommandSender sender,
            PluginConfig config,
            String description,
            Predicate<RemovedBlockRecord> predicate,
            boolean forceConfirm
    ) {
        if (!config.rollback().enabled()) {
            sender.sendMessage("DalveDor: rollback esta desativado no config.");
            return;
        }
        if (!canStart(sender)) {
            return;
        }

        sender.sendMessage("DalveDor: coletando registros para rollback...");
        // whenComplete may run on whatever thread completes the future. The runTask hop puts
        // messages, the pending map and session start on the main server thread.
        store.collectRecordsAsync(predicate).whenComplete((records, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) {
                sender.sendMessage("DalveDor: falha ao coletar registros: " + error.getMessage());
                auditLogger.log("rollback-error", error.getMessage());
                return;
            }
            if (records.isEmpty()) {
                sender.sendMessage("DalveDor: nenhum bloco encontrado para rollback.");
                return;
            }
            // Example with a threshold of 500: 499 records start immediately, while 500 or more
            // wait for confirm. Checked again, since another session or a backup may have started
            // while the records were collected.
            if (!forceConfirm && records.size() < config.rollback().requireConfirmationAboveBlocks()) {
                if (canStart(sender)) {
                    startSession(sender, config, description, records);
                }
                return;
            }
            // List.copyOf fixes the record list at this moment, so confirm later restores exactly
            // what was reported.
            pending.put(senderKey(sender), new PendingRollback(description, List.copyOf(records)));
            sender.sendMessage("DalveDor: rollback '" + description + "' encontrou " + records.size()
                    + " blocos. Use /dalvedor rollback confirm para confirmar.");
        }));
    }

    /**
     * Made on request and again where a session is about to start, since a backup or another
     * session may have begun in between.
     */
    private boolean canStart(CommandSender sender) {
        if (backupRunning.getAsBoolean()) {
            sender.sendMessage("DalveDor: backup em andamento. Aguarde antes de iniciar rollback.");
            return false;
        }
        if (hasActiveSession()) {
            sender.sendMessage("DalveDor: ja existe rollback em andamento.");
            return false;
        }
        return true;
    }

    private void startSession(CommandSender sender, PluginConfig config, String description, List<RemovedBlockRecord> records) {
        // The per-tick limit comes from the config passed at start time; later config changes do
        // not affect a running session.
        RollbackSession session = new RollbackSession(plugin, store, auditLogger, sender, description, records,
                config.rollback().maxBlocksRestoredPerTick());
        activeSession = session;
        // The callback nulls activeSession when the session finishes or is cancelled, unless a
        // newer session has taken the slot since a cancel.
        session.start(() -> {
            if (activeSession == session) {
                activeSession = null;
            }
        });
    }

    /**
     * All senders that are not players share the "console" key, and so share one pending slot.
     */
    private String senderKey(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getUniqueId().toString();
        }
        return "console";
    }

    /**
     * Takes a number followed by one unit letter, case-insensitive: "10m" is 10 minutes and "1H"
     * is 1 hour. "m" is too short and "xm" fails to parse, so both yield null.
     */
    private Duration parseDuration(String value) {
        if (value == null || value.length() < 2) {
            return null;
        }
        try {
            long amount = Long.parseLong(value.substring(0, value.length() - 1));
            char suffix = Character.toLowerCase(value.charAt(value.length() - 1));
            return switch (suffix) {
                case 's' -> Duration.ofSeconds(amount);
                case 'm' -> Duration.ofMinutes(amount);
                case 'h' -> Duration.ofHours(amount);
                case 'd' -> Duration.ofDays(amount);
                default -> null;
            };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private record PendingRollback(String description, List<RemovedBlockRecord> records) {
    }
}
