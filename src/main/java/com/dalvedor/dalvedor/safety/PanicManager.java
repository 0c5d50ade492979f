/*
 * Tracks whether the chaos mechanic may run, using a panic flag, a low-TPS pause flag and a
 * counter of consecutive errors. Callers check isPaused before acting and pass the TPS reading
 * through updateTpsPause on each cycle. They report each failure with recordError and each clean
 * run with clearErrorStreak. Each state change that actually happens is written to the audit log
 * and broadcast to the server.
 */
package com.dalvedor.dalvedor.safety;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.config.PluginConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class PanicManager {
    private final AuditLogger auditLogger;
    /**
     * Atomic flags let a transition be claimed with compareAndSet, so the log entry and broadcast
     * happen once per actual change.
     */
    private final AtomicBoolean panic = new AtomicBoolean(false);
    private final AtomicBoolean pausedByTps = new AtomicBoolean(false);
    /**
     * Counts failures since the last clearErrorStreak or resume; at 3 it triggers panic when the
     * config allows it.
     */
    private final AtomicInteger repeatedErrors = new AtomicInteger();

    public PanicManager(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public void panic(CommandSender sender, String reason) {
        // Only the call that flips false to true logs and broadcasts, so repeated panics while one
        // is already active are silent.
        if (panic.compareAndSet(false, true)) {
            auditLogger.log("panic", actor(sender) + " activated panic: " + reason);
            Bukkit.broadcast(Component.text("[DalveDor] PANIC ativado. Mecanica caotica pausada.", NamedTextColor.RED));
        }
    }

    /**
     * Unlike panic, resume clears every flag and the counter unconditionally, and it logs and
     * broadcasts even if nothing was paused.
     */
    public void resume(CommandSender sender) {
        panic.set(false);
        pausedByTps.set(false);
        repeatedErrors.set(0);
        auditLogger.log("resume", actor(sender) + " resumed DalveDor");
        Bukkit.broadcast(Component.text("[DalveDor] Mecanica caotica retomada manualmente.", NamedTextColor.GREEN));
    }

    public boolean isPanic() {
        return panic.get();
    }

    public boolean isPausedByTps() {
        return pausedByTps.get();
    }

    public boolean isPaused() {
        return panic.get() || pausedByTps.get();
    }

    public void updateTpsPause(PluginConfig config, double tps) {
        // With this setting off, an existing TPS pause is left in place rather than cleared.
        if (!config.performance().pauseIfTpsBelow()) {
            return;
        }
        if (tps < config.performance().minTps()) {
            if (pausedByTps.compareAndSet(false, true)) {
                auditLogger.log("tps-pause", "Paused chaos because TPS dropped to " + String.format("%.2f", tps));
                Bukkit.broadcast(Component.text("[DalveDor] Sistema pausado por TPS baixo.", NamedTextColor.YELLOW));
            }
        } else if (pausedByTps.compareAndSet(true, false)) {
            auditLogger.log("tps-resume", "TPS recovered to " + String.format("%.2f", tps));
            Bukkit.broadcast(Component.text("[DalveDor] TPS recuperado. Sistema retomado.", NamedTextColor.GREEN));
        }
    }

    public void recordError(PluginConfig config, Throwable throwable) {
        auditLogger.log("error", throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        // The counter advances only when the setting is on, and it keeps rising past 3, so each
        // later error calls panic again, which stays quiet.
        if (config.performance().emergencyDisableOnRepeatedErrors() && repeatedErrors.incrementAndGet() >= 3) {
            panic(Bukkit.getConsoleSender(), "repeated internal errors");
        }
    }

    public void clearErrorStreak() {
        repeatedErrors.set(0);
    }

    private String actor(CommandSender sender) {
        // A null sender is logged as server.
        return sender == null ? "server" : sender.getName();
    }
}
