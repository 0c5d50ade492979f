/*
 * Drives the plug-in through console command lines and checks three things: the exact replies, the
 * values written back to config.yml, and the files that backups and restores leave in the data
 * folder. Each test starts a fresh server over its own temporary root through Harness. Harness.run
 * clears earlier output, so each returned list holds only that command's lines. Backups finish on
 * another thread and report later, so the backup tests poll with awaitOutput. Timers and scans
 * only advance when a test calls tick.
 */
package com.dalvedor.dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir
    Path root;

    /**
     * Loads config.yml from disk on each call, so assertions check what a command saved and not
     * only what the running plug-in holds in memory.
     */
    private YamlConfiguration savedConfig(Harness harness) {
        return YamlConfiguration.loadConfiguration(harness.dataFolder().resolve("config.yml").toFile());
    }

    @Test
    void bareCommandIsStatus() throws IOException {
        try (Harness harness = new Harness(root)) {
            List<String> status = harness.run("dalvedor");
            // The bare command and the status subcommand must print the same lines, and 30 is the
            // bundled interval.
            assertEquals(status, harness.run("dalvedor status"));
            assertTrue(status.contains("- target-interval-seconds: 30"), status.toString());
            // Any unknown subcommand gets one fixed reply rather than usage text.
            assertEquals(List.of("DalveDor: subcomando desconhecido."), harness.run("dalvedor nope"));
        }
    }

    @Test
    void reloadReadsTheEditedFile() throws IOException {
        try (Harness harness = new Harness(root)) {
            Path config = harness.dataFolder().resolve("config.yml");
            // Edits the file as text, as an admin would. The reload must then report 42 and not
            // keep 30 from memory.
            Files.writeString(config, Files.readString(config).replace("interval-seconds: 30", "interval-seconds: 42"));
            assertEquals(List.of("DalveDor: configuracao recarregada."), harness.run("dalvedor reload"));
            assertTrue(harness.run("dalvedor status").contains("- target-interval-seconds: 42"));
        }
    }

    @Test
    void timerSavesAValidIntervalAndRefusesOthers() throws IOException {
        try (Harness harness = new Harness(root)) {
            // Input that is not a number is refused before any range check.
            assertEquals(List.of("DalveDor: informe um numero inteiro de segundos."), harness.run("dalvedor timer abc"));
            // The interval alias reaches the same handler. The upper bound is 86400, one day in
            // seconds, so 86401 fails.
            assertEquals(List.of("DalveDor: o timer deve ficar entre 1 e 86400 segundos."), harness.run("dalvedor interval 86401"));
            assertEquals(List.of("DalveDor: novo bloco sera amaldicoado a cada 5 segundos."), harness.run("dalvedor timer 5"));
            assertEquals(5, savedConfig(harness).getInt("target-selection.interval-seconds"));
            // At 20 ticks per second, 100 ticks are the 5 seconds just set, which is enough for
            // one new target.
            harness.tick(100);
            assertTrue(harness.printed("Novo bloco amaldicoado"));
        }
    }

    @Test
    void scanSavesValidSettingsAndRefusesOutOfRange() throws IOException {
        try (Harness harness = new Harness(root)) {
            // Ticks must be 1..1200 and X, Y and Z 0..64, so 0 ticks fails here and X = 65 fails
            // on the next line.
            assertEquals(List.of("DalveDor: ticks deve ficar entre 1 e 1200."), harness.run("dalvedor scan 0 1 1 1"));
            assertEquals(List.of("DalveDor: X, Y e Z devem ficar entre 0 e 64."), harness.run("dalvedor scan 20 65 1 1"));
            // Fewer than four numbers give the usage line instead of a range error.
            assertEquals(List.of("Uso: /dalvedor scan <ticks> <x> <y> <z>"), harness.run("dalvedor scan 20 7"));
            assertEquals(List.of("DalveDor: scan atualizado para 10 ticks, X=0, Y=5, Z=7."), harness.run("dalvedor scan 10 0 5 7"));
            // The -1 default tells a missing key apart from a saved 0, since 0 is a legal radius.
            assertEquals(0, savedConfig(harness).getInt("scanner.radius-x", -1));
            assertTrue(harness.run("dalvedor status").contains("- scan: 10 ticks, X=0, Y=5, Z=7"));
        }
    }

    @Test
    void setAcceptsAValidBlockAndTheFilterRefusesProtectedOnes() throws IOException {
        try (Harness harness = new Harness(root)) {
            List<String> set = harness.run("dalvedor set stone");
            // The first line is the public announcement, using the chat name from
            // MaterialUtil.pretty. The second line is the reply, using the namespaced key.
            assertEquals("[DalveDor] Novo bloco amaldicoado: Stone [Ver bloco]", set.get(0));
            assertEquals("DalveDor: bloco alvo definido para minecraft:stone", set.get(1));
            // Covers bare names, a minecraft: id and a name that is no material at all. Each one
            // gets the same refusal.
            for (String refused : List.of("bedrock", "minecraft:chest", "spawner", "diamond", "nope")) {
                assertEquals(List.of("DalveDor: bloco invalido ou bloqueado pelo filtro."), harness.run("dalvedor set " + refused), refused);
            }
            // A manual target is not a permanent curse.
            assertTrue(harness.run("dalvedor status").contains("- cursed-block-types: 0"));
        }
    }

    @Test
    void nextPicksATargetWithoutCursingIt() throws IOException {
        try (Harness harness = new Harness(root)) {
            List<String> next = harness.run("dalvedor next");
            // Other lines may come with the reply, so only membership is checked.
            assertTrue(next.contains("DalveDor: novo bloco sorteado."), next.toString());
            List<String> status = harness.run("dalvedor status");
            // The drawn target is random, so only the minecraft: prefix is checked. Status must
            // still count no cursed types.
            assertTrue(status.stream().anyMatch(line -> line.startsWith("- target: minecraft:")), status.toString());
            assertTrue(status.contains("- cursed-block-types: 0"));
        }
    }

    @Test
    void toggleFlipsAndSavesEnabled() throws IOException {
        try (Harness harness = new Harness(root)) {
            // Enabled starts true, so the first toggle reports false and the second restores true.
            assertEquals(List.of("DalveDor: enabled=false"), harness.run("dalvedor toggle"));
            // The default true means a missing key would fail this check, so false must really be
            // saved.
            assertEquals(false, savedConfig(harness).getBoolean("enabled", true));
            assertTrue(harness.run("dalvedor status").contains("- enabled: false"));
            assertEquals(List.of("DalveDor: enabled=true"), harness.run("dalvedor toggle"));
        }
    }

    @Test
    void statsReportsCounters() throws IOException {
        try (Harness harness = new Harness(root)) {
            List<String> stats = harness.run("dalvedor stats");
            // Index 0 is the header. A fresh server has removed nothing and has no active player.
            assertEquals("DalveDor stats:", stats.get(0));
            assertTrue(stats.contains("- removidos desde ligar: 0"));
            assertTrue(stats.contains("- jogador mais ativo: none"));
        }
    }

    @Test
    void presetMakesASafepointWhenAskedAndWritesTheScannerLimit() throws IOException {
        try (Harness harness = new Harness(root)) {
            // Preset names match in any case and are echoed in lower case. Chaos makes a safepoint
            // before applying, so that line comes first.
            List<String> chaos = harness.run("dalvedor preset CHAOS");
            assertTrue(chaos.get(0).startsWith("DalveDor: safepoint criado: "), chaos.toString());
            assertEquals("DalveDor: preset aplicado: chaos", chaos.get(chaos.size() - 1));
            // 150 is the per-player scan limit that the chaos preset writes to disk.
            assertEquals(150, savedConfig(harness).getInt("scanner.max-blocks-per-player-per-scan"));
            assertTrue(harness.run("dalvedor preset apocalypse")
                    .contains("DalveDor: este preset recomenda backup completo manual antes de sessoes longas."));
            // The safe preset makes no safepoint and prints only the applied line.
            List<String> safe = harness.run("dalvedor preset safe");
            assertEquals(List.of("DalveDor: preset aplicado: safe"), safe);
            assertEquals(List.of("DalveDor: preset nao encontrado."), harness.run("dalvedor preset nope"));
        }
    }

    @Test
    void backupCreateListInfoRestoreDeleteAndCancel() throws IOException {
        try (Harness harness = new Harness(root)) {
            harness.run("dalvedor backup create");
            // The backup completes asynchronously, so the test ticks until the completion line
            // appears and then cuts the id out of it.
            harness.awaitOutput("DalveDor: backup concluido: ");
            String id = harness.output.stream().filter(line -> line.startsWith("DalveDor: backup concluido: "))
                    .findFirst().orElseThrow().substring("DalveDor: backup concluido: ".length());
            assertEquals(List.of("DalveDor: backups:", "- " + id), harness.run("dalvedor backup list"));
            List<String> info = harness.run("dalvedor backup info " + id);
            assertTrue(info.contains("- tipo: zip fast"), info.toString());
            // Without the exact confirmation token, restore only refuses. The token is compared
            // case-sensitively, so the lower-case form fails too.
            assertTrue(harness.run("dalvedor backup restore " + id).get(0).contains("nao e executada com servidor ligado"));
            assertTrue(harness.run("dalvedor backup restore " + id + " i_understand_server_must_be_stopped").get(0).contains("nao e executada"));
            // With the upper-case token it writes restore-instructions-<id>.txt into the data
            // folder, naming the backup.
            harness.run("dalvedor backup restore " + id + " I_UNDERSTAND_SERVER_MUST_BE_STOPPED");
            assertTrue(Files.readString(harness.dataFolder().resolve("restore-instructions-" + id + ".txt")).contains("Backup: " + id));
            assertEquals(List.of("DalveDor: nenhum backup em andamento."), harness.run("dalvedor backup cancel"));
            assertEquals(List.of("DalveDor: backup removido: " + id), harness.run("dalvedor backup delete " + id));
            // An id with a parent-directory step gets the same not-found reply as any unknown id.
            assertEquals(List.of("DalveDor: backup nao encontrado."), harness.run("dalvedor backup info ../" + id));
            assertEquals(List.of("DalveDor: nenhum backup completo encontrado."), harness.run("dalvedor backup list"));
        }
    }

    @Test
    void backupWithoutCompressionCopiesFoldersAndKeepsOnlyMaxBackups() throws IOException {
        // NONE stores a plain folder copy instead of an archive, and max-backups 1 caps how many
        // are kept.
        try (Harness harness = new Harness(root, Map.of("backup.compression", "NONE", "backup.max-backups", 1))) {
            harness.run("dalvedor backup create");
            harness.awaitOutput("DalveDor: backup concluido: ");
            Path backups = harness.dataFolder().resolve("backups");
            try (var listing = Files.list(backups)) {
                Path backup = listing.findFirst().orElseThrow();
                // The world folder and the plug-in folder are copied side by side. The backups
                // folder inside the plug-in folder is left out, so a backup never holds earlier
                // backups.
                assertTrue(Files.exists(backup.resolve("world/blocks.txt")));
                assertTrue(Files.exists(backup.resolve("DalveDor/config.yml")));
                assertTrue(Files.notExists(backup.resolve("DalveDor/backups")));
            }
        }
    }

    @Test
    void aRunningBackupPausesChaosRefusesASecondAndCanBeCancelled() throws IOException {
        // Stone is cursed before start and the scanner runs every tick, so any pass not held back
        // by the backup would remove blocks.
        Harness.writeCursedBlocks(root, "minecraft:stone");
        Path data = root.resolve("plugins/DalveDor");
        // At the lowest write limit, 128 KB/s, a megabyte takes seconds to copy.
        Files.write(data.resolve("filler.bin"), new byte[1 << 20]);
        // The requested 1 KB/s is under that floor, so the copy runs at 128 KB/s. The 1 MiB filler
        // then takes about 8 seconds, long enough for the steps below.
        try (Harness harness = new Harness(root, Map.of("scanner.interval-ticks", 1, "backup.write-limit-kb-per-second", 1))) {
            harness.run("dalvedor backup create");
            // Only one backup may run at a time.
            assertEquals(List.of("DalveDor: backup ja esta em andamento."), harness.run("dalvedor backup create"));
            harness.run("join player1");
            // Forty ticks with a player online and no removals show that a running backup pauses
            // the scanner.
            harness.tick(40);
            assertEquals(0, harness.plugin.statsManager().removedSinceStart());
            assertEquals(List.of("DalveDor: cancelamento de backup solicitado."), harness.run("dalvedor backup cancel"));
            // Cancel only asks the worker to stop; it reports later, and the partly written copy
            // must not be listed.
            harness.awaitOutput("DalveDor: backup cancelado.");
            assertEquals(List.of("DalveDor: nenhum backup completo encontrado."), harness.run("dalvedor backup list"));
            // Once the backup has stopped, removals resume, so the counter must rise before the
            // poll deadline.
            harness.tickUntil("chaos again", () -> harness.plugin.statsManager().removedSinceStart() > 0);
        }
    }

    @Test
    void aFailedBackupLeavesNoPartialBackup() throws IOException {
        // A file that vanishes while the backup runs, as a dangling link reads.
        Files.createDirectories(root.resolve("plugins/DalveDor"));
        // The link points at a file that never exists, so reading it during the copy fails the
        // backup.
        Files.createSymbolicLink(root.resolve("plugins/DalveDor/gone.yml"), root.resolve("missing.yml"));
        try (Harness harness = new Harness(root)) {
            harness.run("dalvedor backup create");
            harness.awaitOutput("DalveDor: backup falhou: ");
            // A failed run leaves nothing that the list command counts as a complete backup.
            assertEquals(List.of("DalveDor: nenhum backup completo encontrado."), harness.run("dalvedor backup list"));
        }
    }

    @Test
    void safepointCreateAndInfo() throws IOException {
        try (Harness harness = new Harness(root)) {
            // Sets a target first so the safepoint has one to record.
            harness.run("dalvedor set stone");
            assertTrue(harness.run("dalvedor safepoint create").get(0).startsWith("DalveDor: safepoint criado: "));
            List<String> info = harness.run("dalvedor safepoint info");
            assertEquals("DalveDor: safepoint atual", info.get(0));
            assertTrue(info.contains("- target: minecraft:stone"), info.toString());
            // A safepoint made by command carries the reason manual.
            assertTrue(info.contains("- motivo: manual"));
        }
    }

    @Test
    void tabCompletionOffersSubcommandsAndPresets() throws IOException {
        try (Harness harness = new Harness(root)) {
            // Completion filters by the typed prefix; only rollback starts with ro.
            assertEquals(List.of("Completions: [rollback]"), harness.run("complete dalvedor ro"));
            // Matches come back in alphabetical order.
            assertEquals(List.of("Completions: [safepoint, scan, set, show, simulate, snapshot, stats, status]"), harness.run("complete dalvedor s"));
            // An empty last argument offers every preset.
            assertEquals(List.of("Completions: [apocalypse, chaos, normal, safe]"), harness.run("complete dalvedor preset "));
            // Prefixes match in any case, so CR gives create.
            assertEquals(List.of("Completions: [create]"), harness.run("complete dalvedor backup CR"));
        }
    }
}
