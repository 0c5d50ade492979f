/*
 * Handles the single /dalvedor command and its tab completion, routing the first argument to a
 * private handler per subcommand. Each handler first passes the has() permission gate. It then
 * validates its own arguments and either prints state or hands off to a manager reached through
 * the plugin. Handlers that change settings write keys into the Bukkit config, call saveConfig,
 * then call reloadPluginConfig. Tab completion offers the same subcommand words, plus second-level
 * words and online player names, filtered by the typed prefix.
 */
package com.dalvedor.dalvedor.command;

import com.dalvedor.dalvedor.DalveDorPlugin;
import com.dalvedor.dalvedor.backup.BackupManager;
import com.dalvedor.dalvedor.block.MaterialUtil;
import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.scan.ProximityScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer, so one registration can serve execution and
 * suggestions; it keeps no state of its own beyond the plugin reference.
 */
public final class DalveDorCommand implements CommandExecutor, TabCompleter {
    /**
     * Every handler reads managers and pluginConfig() through this reference at call time, so a
     * config reload between commands is picked up without rebuilding this object.
     */
    private final DalveDorPlugin plugin;

    public DalveDorCommand(DalveDorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's registered usage text; unknown or
     * malformed input is answered with this class's own messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /dalvedor behaves like /dalvedor status, including that subcommand's permission
        // check.
        if (args.length == 0) {
            status(sender);
            return true;
        }
        // Lowercased with Locale.ROOT so that "RELOAD" and "Reload" both match, independent of the
        // server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> reload(sender);
            case "status" -> status(sender);
            case "next" -> next(sender);
            // "interval" is an alias that reaches the same handler as "timer".
            case "timer", "interval" -> timer(sender, args);
            case "scan" -> scan(sender, args);
            case "set" -> set(sender, args);
            case "show" -> show(sender, args);
            case "toggle" -> toggle(sender);
            case "panic" -> panic(sender);
            case "resume" -> resume(sender);
            case "stats" -> stats(sender);
            case "simulate" -> simulate(sender);
            case "rollback" -> rollback(sender, args);
            case "backup" -> backup(sender, args);
            case "snapshot" -> snapshot(sender, args);
            case "safepoint" -> safepoint(sender, args);
            case "history" -> history(sender);
            case "preset" -> preset(sender, args);
            default -> sender.sendMessage("DalveDor: subcomando desconhecido.");
        }
        return true;
    }

    private void reload(CommandSender sender) {
        if (!has(sender, "dalvedor.admin")) return;
        plugin.reloadPluginConfig();
        sender.sendMessage("DalveDor: configuracao recarregada.");
    }

    private void status(CommandSender sender) {
        if (!has(sender, "dalvedor.status")) return;
        PluginConfig config = plugin.pluginConfig();
        sender.sendMessage("DalveDor status:");
        sender.sendMessage("- enabled: " + config.enabled());
        sender.sendMessage("- panic: " + plugin.panicManager().isPanic());
        sender.sendMessage("- paused-by-tps: " + plugin.panicManager().isPausedByTps());
        sender.sendMessage("- target: " + plugin.targetBlockManager().currentTarget().map(MaterialUtil::key).orElse("none"));
        sender.sendMessage("- cursed-block-types: " + plugin.targetBlockManager().cursedMaterialCount());
        sender.sendMessage("- target-interval-seconds: " + config.targetSelection().intervalSeconds());
        sender.sendMessage("- scan: " + config.scanner().intervalTicks() + " ticks, X=" + config.scanner().radiusX()
                + ", Y=" + config.scanner().radiusY() + ", Z=" + config.scanner().radiusZ());
        // Locale.ROOT forces a dot as the decimal separator, so a TPS of 19.5 prints as "19.50" on
        // any server locale.
        sender.sendMessage("- tps: " + String.format(Locale.ROOT, "%.2f", plugin.tpsMonitor().currentTps()));
        sender.sendMessage("- backup-running: " + plugin.backupManager().isRunning());
        sender.sendMessage("- loaded-data-chunks: " + plugin.removedBlockStore().loadedChunkCount());
        sender.sendMessage("- dirty-data-chunks: " + plugin.removedBlockStore().dirtyChunkCount());
    }

    private void next(CommandSender sender) {
        if (!has(sender, "dalvedor.admin")) return;
        plugin.targetBlockManager().forceNext(sender, plugin.pluginConfig());
    }

    /**
     * With no argument it only reports the current interval and the usage; it changes nothing.
     */
    private void timer(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.admin")) return;
        if (args.length < 2) {
            sender.sendMessage("DalveDor: timer atual = " + plugin.pluginConfig().targetSelection().intervalSeconds() + " segundos.");
            sender.sendMessage("Uso: /dalvedor timer <segundos>");
            return;
        }

        long seconds;
        try {
            // Parsed as long so that very large numbers still parse and are caught by the range
            // check below rather than the format error.
            seconds = Long.parseLong(args[1]);
        } catch (NumberFormatException exception) {
            sender.sendMessage("DalveDor: informe um numero inteiro de segundos.");
            return;
        }

        // Accepts 1 to 86400 seconds inclusive, so at most one selection per day; 0 or negative
        // values are rejected before anything is written.
        if (seconds < 1 || seconds > 86400) {
            sender.sendMessage("DalveDor: o timer deve ficar entre 1 e 86400 segundos.");
            return;
        }

        // The new value is set and saved before reloadPluginConfig runs; the same set-save-reload
        // order is used by scan, toggle and preset.
        plugin.getConfig().set("target-selection.interval-seconds", seconds);
        plugin.saveConfig();
        plugin.reloadPluginConfig();
        sender.sendMessage("DalveDor: novo bloco sera amaldicoado a cada " + seconds + " segundos.");
    }

    private void scan(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.admin")) return;
        // Only the bare "scan" form reports current settings; any other count except exactly four
        // values gets the usage text.
        if (args.length == 1) {
            PluginConfig.ScannerSettings scanner = plugin.pluginConfig().scanner();
            sender.sendMessage("DalveDor scan atual: " + scanner.intervalTicks() + " ticks, X=" + scanner.radiusX()
                    + ", Y=" + scanner.radiusY() + ", Z=" + scanner.radiusZ());
            sender.sendMessage("Uso: /dalvedor scan <ticks> <x> <y> <z>");
            return;
        }
        if (args.length != 5) {
            sender.sendMessage("Uso: /dalvedor scan <ticks> <x> <y> <z>");
            return;
        }

        // A fallback of -1 makes non-numeric input fail the range checks below, e.g. "abc" for
        // ticks gives -1 and the "1 a 1200" message.
        int ticks = parseInt(args[1], -1);
        int radiusX = parseInt(args[2], -1);
        int radiusY = parseInt(args[3], -1);
        int radiusZ = parseInt(args[4], -1);
        // Ticks are checked before radii, so when both are bad only the ticks message is shown.
        if (ticks < 1 || ticks > 1200) {
            sender.sendMessage("DalveDor: ticks deve ficar entre 1 e 1200.");
            return;
        }
        if (!validScanRadius(radiusX) || !validScanRadius(radiusY) || !validScanRadius(radiusZ)) {
            sender.sendMessage("DalveDor: X, Y e Z devem ficar entre 0 e 64.");
            return;
        }

        // All four keys are written only after every value has passed validation, so a bad radius
        // never leaves a half-updated scanner section.
        plugin.getConfig().set("scanner.interval-ticks", ticks);
        plugin.getConfig().set("scanner.radius-x", radiusX);
        plugin.getConfig().set("scanner.radius-y", radiusY);
        plugin.getConfig().set("scanner.radius-z", radiusZ);
        plugin.saveConfig();
        plugin.reloadPluginConfig();
        sender.sendMessage("DalveDor: scan atualizado para " + ticks + " ticks, X=" + radiusX
                + ", Y=" + radiusY + ", Z=" + radiusZ + ".");
    }

    private void set(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.admin")) return;
        if (args.length < 2) {
            sender.sendMessage("Uso: /dalvedor set <block_id>");
            return;
        }
        Optional<Material> material = MaterialUtil.parseMaterial(args[1]);
        // Short-circuit order matters: setTarget is called only when the id parsed, and its false
        // result is reported with the same message as an unparseable id.
        if (material.isEmpty() || !plugin.targetBlockManager().setTarget(material.get(), plugin.pluginConfig(), "manual by " + sender.getName(), true)) {
            sender.sendMessage("DalveDor: bloco invalido ou bloqueado pelo filtro.");
            return;
        }
        sender.sendMessage("DalveDor: bloco alvo definido para " + MaterialUtil.key(material.get()));
    }

    private void show(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.show")) return;
        // The preview is opened on a Player, so console and other non-player senders are refused
        // here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("DalveDor: apenas jogadores podem ver o preview.");
            return;
        }
        Material material;
        // An explicit block id takes priority; only without one does the command fall back to the
        // current target, and it stops if none is active.
        if (args.length >= 2) {
            Optional<Material> parsed = MaterialUtil.parseMaterial(args[1]);
            if (parsed.isEmpty()) {
                sender.sendMessage("DalveDor: bloco invalido.");
                return;
            }
            material = parsed.get();
        } else {
            Optional<Material> current = plugin.targetBlockManager().currentTarget();
            if (current.isEmpty()) {
                sender.sendMessage("DalveDor: nenhum bloco alvo ativo.");
                return;
            }
            material = current.get();
        }
        plugin.blockPreviewGui().show(player, material, plugin.pluginConfig());
    }

    private void toggle(CommandSender sender) {
        if (!has(sender, "dalvedor.admin")) return;
        // Flips the value from the current in-memory config, not from the file, then persists the
        // flipped value.
        boolean enabled = !plugin.pluginConfig().enabled();
        plugin.getConfig().set("enabled", enabled);
        plugin.saveConfig();
        plugin.reloadPluginConfig();
        sender.sendMessage("DalveDor: enabled=" + enabled);
    }

    private void panic(CommandSender sender) {
        if (!has(sender, "dalvedor.panic")) return;
        plugin.activatePanic(sender, "command");
    }

    private void resume(CommandSender sender) {
        if (!has(sender, "dalvedor.panic")) return;
        plugin.resumeFromPanic(sender);
    }

    private void stats(CommandSender sender) {
        if (!has(sender, "dalvedor.stats")) return;
        sender.sendMessage("DalveDor stats:");
        sender.sendMessage("- bloco atual: " + plugin.targetBlockManager().currentTarget().map(MaterialUtil::key).orElse("none"));
        sender.sendMessage("- tipos de bloco amaldicoados: " + plugin.targetBlockManager().cursedMaterialCount());
        sender.sendMessage("- removidos desde ligar: " + plugin.statsManager().removedSinceStart());
        sender.sendMessage("- registros carregados: " + plugin.removedBlockStore().loadedRecordCount());
        sender.sendMessage("- jogador mais ativo: " + plugin.statsManager().topPlayer().orElse("none"));
        sender.sendMessage("- bloco mais removido: " + plugin.statsManager().topMaterial().orElse("none"));
        sender.sendMessage("- chunks carregados com dados: " + plugin.removedBlockStore().loadedChunkCount());
        sender.sendMessage("- dirty chunks pendentes: " + plugin.removedBlockStore().dirtyChunkCount());
        sender.sendMessage("- backup rodando: " + plugin.backupManager().isRunning());
        sender.sendMessage("- TPS: " + String.format(Locale.ROOT, "%.2f", plugin.tpsMonitor().currentTps()));
    }

    /**
     * Gated by the status permission rather than admin, since it only reports a SimulationResult
     * and does not change settings.
     */
    private void simulate(CommandSender sender) {
        if (!has(sender, "dalvedor.status")) return;
        if (!(sender instanceof Player player)) {
            sender.sendMessage("DalveDor: simulate precisa ser executado por jogador.");
            return;
        }
        Set<Material> cursedMaterials = plugin.targetBlockManager().cursedMaterials();
        // Skips the scanner call when nothing is cursed, so an empty set never reaches simulate.
        if (cursedMaterials.isEmpty()) {
            sender.sendMessage("DalveDor: nenhum bloco amaldicoado.");
            return;
        }
        ProximityScanner.SimulationResult result = plugin.proximityScanner().simulate(player, cursedMaterials, plugin.pluginConfig());
        sender.sendMessage("DalveDor simulation:");
        sender.sendMessage("- tipos de bloco amaldicoados: " + result.cursedMaterialCount());
        sender.sendMessage("- jogador afetado: " + result.playerName());
        sender.sendMessage("- blocos que seriam removidos: " + result.blocksThatWouldBeRemoved());
        sender.sendMessage("- chunks afetadas: " + result.chunksAffected());
        sender.sendMessage("- risco estimado: " + result.risk());
        sender.sendMessage("- safepoint recomendado: " + result.recommendSafepoint());
        sender.sendMessage("- backup completo recomendado: " + result.recommendBackup());
    }

    private void rollback(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.rollback")) return;
        if (args.length < 2) {
            sender.sendMessage("Uso: /dalvedor rollback <last|5m|radius|player|all|confirm|cancel>");
            return;
        }
        // Named modes are matched first; every other word, such as "5m" or "10m", falls to the
        // default branch and is handed to rollbackDuration as a duration string.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "last" -> plugin.rollbackManager().rollbackLast(sender, plugin.pluginConfig());
            case "radius" -> {
                if (args.length < 3) {
                    sender.sendMessage("Uso: /dalvedor rollback radius <raio>");
                    return;
                }
                // A non-numeric radius falls back to 16, so "/dalvedor rollback radius abc" runs
                // with radius 16 instead of failing.
                plugin.rollbackManager().rollbackRadius(sender, plugin.pluginConfig(), parseInt(args[2], 16));
            }
            case "player" -> {
                if (args.length < 3) {
                    sender.sendMessage("Uso: /dalvedor rollback player <nome>");
                    return;
                }
                plugin.rollbackManager().rollbackPlayer(sender, plugin.pluginConfig(), args[2]);
            }
            case "all" -> plugin.rollbackManager().rollbackAll(sender, plugin.pluginConfig());
            case "confirm" -> plugin.rollbackManager().confirm(sender, plugin.pluginConfig());
            case "cancel" -> plugin.rollbackManager().cancel(sender);
            default -> plugin.rollbackManager().rollbackDuration(sender, plugin.pluginConfig(), args[1]);
        }
    }

    private void backup(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.backup")) return;
        if (args.length < 2) {
            sender.sendMessage("Uso: /dalvedor backup <create|list|info|delete|restore|cancel>");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> plugin.backupManager().create(sender, plugin.pluginConfig(), plugin.tpsMonitor());
            case "list" -> plugin.backupManager().list(sender);
            case "info" -> {
                if (args.length < 3) {
                    sender.sendMessage("Uso: /dalvedor backup info <id>");
                    return;
                }
                plugin.backupManager().info(sender, args[2]);
            }
            case "delete" -> {
                if (args.length < 3) {
                    sender.sendMessage("Uso: /dalvedor backup delete <id>");
                    return;
                }
                plugin.backupManager().delete(sender, args[2]);
            }
            case "restore" -> {
                if (args.length < 3) {
                    sender.sendMessage("Uso: /dalvedor backup restore <id>");
                    return;
                }
                // Confirmation needs a fourth argument exactly equal to RESTORE_CONFIRMATION
                // (case-sensitive equals); any other or missing word passes false, leaving the
                // unconfirmed path to the manager.
                boolean confirmed = args.length >= 4 && BackupManager.RESTORE_CONFIRMATION.equals(args[3]);
                plugin.backupManager().restore(sender, args[2], confirmed);
            }
            case "cancel" -> plugin.backupManager().cancel(sender);
            default -> sender.sendMessage("DalveDor: subcomando de backup desconhecido.");
        }
    }

    private void snapshot(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.snapshot")) return;
        if (args.length < 2) {
            sender.sendMessage("Uso: /dalvedor snapshot <save|saveall|restore|restoreall|list>");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "save" -> {
                // A name argument is looked up with getPlayerExact, so only an online player with
                // that exact name matches; without a name the sender is used if it is a player,
                // otherwise null ends in the "not found" message.
                Player player = args.length >= 3 ? Bukkit.getPlayerExact(args[2]) : sender instanceof Player p ? p : null;
                if (player == null) {
                    sender.sendMessage("DalveDor: jogador online nao encontrado.");
                    return;
                }
                plugin.playerSnapshotManager().save(player, plugin.pluginConfig(), "manual by " + sender.getName());
                sender.sendMessage("DalveDor: snapshot salvo para " + player.getName());
            }
            case "saveall" -> {
                plugin.playerSnapshotManager().saveAllOnline(plugin.pluginConfig(), "manual saveall by " + sender.getName());
                sender.sendMessage("DalveDor: snapshots salvos para jogadores online.");
            }
            case "restore" -> {
                Player player = args.length >= 3 ? Bukkit.getPlayerExact(args[2]) : sender instanceof Player p ? p : null;
                if (player == null) {
                    sender.sendMessage("DalveDor: jogador online nao encontrado.");
                    return;
                }
                // The boolean from restoreLatest selects the reply, so a player with no stored
                // snapshot gets a distinct message rather than a silent no-op.
                sender.sendMessage(plugin.playerSnapshotManager().restoreLatest(player)
                        ? "DalveDor: snapshot restaurado para " + player.getName()
                        : "DalveDor: nenhum snapshot encontrado para " + player.getName());
            }
            // restoreall and list receive the sender, so any reply comes from the manager rather
            // than from this handler.
            case "restoreall" -> plugin.playerSnapshotManager().restoreAllOnline(sender);
            case "list" -> plugin.playerSnapshotManager().list(sender);
            default -> sender.sendMessage("DalveDor: subcomando de snapshot desconhecido.");
        }
    }

    private void safepoint(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.admin")) return;
        if (args.length < 2) {
            sender.sendMessage("Uso: /dalvedor safepoint <create|restore|info>");
            return;
        }
        // Create and restore both receive the target manager, so a safepoint covers target state
        // alongside whatever the manager stores.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> plugin.safePointManager().create(sender, plugin.pluginConfig(), plugin.targetBlockManager(), "manual");
            case "restore" -> plugin.safePointManager().restore(sender, plugin.pluginConfig(), plugin.targetBlockManager());
            case "info" -> plugin.safePointManager().info(sender);
            default -> sender.sendMessage("DalveDor: subcomando de safepoint desconhecido.");
        }
    }

    private void history(CommandSender sender) {
        if (!has(sender, "dalvedor.status")) return;
        List<String> recent = plugin.auditLogger().recent();
        if (recent.isEmpty()) {
            sender.sendMessage("DalveDor: historico vazio.");
            return;
        }
        sender.sendMessage("DalveDor history:");
        // Shows only the newest ten entries: with 25 entries it skips 15 and prints the last 10;
        // with 4 entries max keeps the skip at 0.
        recent.stream().skip(Math.max(0, recent.size() - 10)).forEach(sender::sendMessage);
    }

    private void preset(CommandSender sender, String[] args) {
        if (!has(sender, "dalvedor.admin")) return;
        if (args.length < 2) {
            sender.sendMessage("Uso: /dalvedor preset <safe|normal|chaos|apocalypse>");
            return;
        }
        // The preset name is lowercased before lookup, so preset keys in the config must be
        // lowercase to be reachable.
        PluginConfig.Preset preset = plugin.pluginConfig().presets().get(args[1].toLowerCase(Locale.ROOT));
        if (preset == null) {
            sender.sendMessage("DalveDor: preset nao encontrado.");
            return;
        }
        // Either flag is enough to create a safepoint, and it is created before any config change
        // from this preset is written.
        if (preset.requireSafepointBeforeStart() || preset.safepointBeforeStart()) {
            plugin.safePointManager().create(sender, plugin.pluginConfig(), plugin.targetBlockManager(), "preset " + preset.name());
        }
        if (preset.recommendFullBackup()) {
            sender.sendMessage("DalveDor: este preset recomenda backup completo manual antes de sessoes longas.");
        }
        // Only a positive cap overwrites the scanner setting; a preset with 0 or less leaves the
        // existing value untouched.
        if (preset.maxBlocksPerPlayerPerScan() > 0) {
            plugin.getConfig().set("scanner.max-blocks-per-player-per-scan", preset.maxBlocksPerPlayerPerScan());
        }
        // Save and reload run even when the preset changed no key.
        plugin.saveConfig();
        plugin.reloadPluginConfig();
        sender.sendMessage("DalveDor: preset aplicado: " + preset.name());
    }

    /**
     * dalvedor.admin works as a master permission that passes every check; otherwise the specific
     * node is required, e.g. a sender with only dalvedor.status can use status, simulate and
     * history but not reload.
     */
    private boolean has(CommandSender sender, String permission) {
        if (!sender.hasPermission("dalvedor.admin") && !sender.hasPermission(permission)) {
            // The denial message names the specific node checked, not dalvedor.admin, so the
            // sender sees which permission the subcommand needs.
            sender.sendMessage("DalveDor: sem permissao (" + permission + ").");
            return false;
        }
        return true;
    }

    /**
     * Callers choose the fallback to fit their checks: scan uses -1 so invalid input fails
     * validation, rollback radius uses 16 as a usable default.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Zero is allowed, so a radius of 0 limits that axis to a single layer at the centre rather
     * than being refused.
     */
    private boolean validScanRadius(int radius) {
        return radius >= 0 && radius <= 64;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first-argument list matches the cases in onCommand, including the "interval" alias.
        if (args.length == 1) {
            return filter(args[0], List.of("reload", "status", "next", "timer", "interval", "scan", "set", "show", "toggle", "panic", "resume", "stats", "simulate", "rollback", "backup", "snapshot", "safepoint", "history", "preset"));
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                // "5m" and "10m" are example durations; in onCommand both reach the default
                // rollbackDuration branch.
                case "rollback" -> filter(args[1], List.of("last", "5m", "10m", "radius", "player", "all", "confirm", "cancel"));
                case "backup" -> filter(args[1], List.of("create", "list", "info", "delete", "restore", "cancel"));
                case "snapshot" -> filter(args[1], List.of("save", "saveall", "restore", "restoreall", "list"));
                case "safepoint" -> filter(args[1], List.of("create", "restore", "info"));
                // Preset names come from the live config, so presets added by a reload are
                // suggested without changes here.
                case "preset" -> filter(args[1], new ArrayList<>(plugin.pluginConfig().presets().keySet()));
                default -> List.of();
            };
        }
        // Player names are offered for any third argument after "snapshot", including subcommands
        // such as saveall and list that ignore it.
        if (args.length == 3 && "snapshot".equalsIgnoreCase(args[0])) {
            return filter(args[2], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }
        return List.of();
    }

    /**
     * Matching is a case-insensitive prefix test and results are sorted, e.g. prefix "S" over the
     * first-level list gives scan, set, show, simulate, snapshot, stats, status; an empty prefix
     * returns every value.
     */
    private List<String> filter(String prefix, List<String> values) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted()
                .toList();
    }
}
