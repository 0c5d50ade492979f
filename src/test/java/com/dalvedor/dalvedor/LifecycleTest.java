/*
 * Checks behaviour across the plug-in's life rather than single replies. It covers the files
 * written at enable, the audit log flushed at disable, the timed target draw and curses read back
 * at start. It also covers panic and resume, the scanner's error streak, the TPS guard and the
 * history view. Each test drives time with Harness.tick and reads console lines from Harness
 * output.
 */
package com.dalvedor.dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir
    Path root;

    @Test
    void enableWritesDefaultsAndStartupSafepointAndDisableFlushesTheLog() throws IOException {
        try (Harness harness = new Harness(root)) {
            assertTrue(Files.exists(harness.dataFolder().resolve("config.yml")));
            assertTrue(Files.exists(harness.dataFolder().resolve("safepoints/current.yml")));
            harness.stop();
            // The audit log is named by the current date, and stop must flush it before the file
            // is read.
            String log = Files.readString(harness.dataFolder().resolve("logs/" + LocalDate.now() + ".log"));
            assertTrue(log.contains("[enable] DalveDor enabled"), log);
            assertTrue(log.contains("[safepoint] CONSOLE created"), log);
            assertTrue(log.contains("[disable] DalveDor disabled"), log);
        }
    }

    @Test
    void targetTimerCursesAnAllowedBlockAndAnnouncesIt() throws IOException {
        try (Harness harness = new Harness(root, Map.of("target-selection.interval-seconds", 1,
                "target-selection.allowlist", List.of("minecraft:stone")))) {
            // An interval of 1 second is 20 ticks. After 19 ticks nothing is announced, and the
            // 20th tick draws from the one-entry allowlist.
            harness.tick(19);
            assertFalse(harness.printed("Novo bloco amaldicoado"));
            harness.tick(1);
            assertTrue(harness.printed("[DalveDor] Novo bloco amaldicoado: Stone [Ver bloco]"), harness.output.toString());
            assertTrue(harness.run("dalvedor status").contains("- target: minecraft:stone"));
            harness.stop();
            // The drawn target is written to cursed-blocks.txt by stop, one key per line.
            assertEquals(List.of("minecraft:stone"), Files.readAllLines(harness.dataFolder().resolve("cursed-blocks.txt")));
        }
    }

    @Test
    void cursesAreReadBackAtStartSkippingCommentsAndUnknownNames() throws IOException {
        // The comment, the blank line and the unknown name are skipped. minecraft:stone and DIRT
        // both parse, because parseMaterial takes ids and enum names alike, giving 2.
        Harness.writeCursedBlocks(root, "# kept", "minecraft:stone", "DIRT", "", "not_a_block");
        try (Harness harness = new Harness(root)) {
            assertTrue(harness.run("dalvedor stats").contains("- tipos de bloco amaldicoados: 2"));
        }
    }

    @Test
    void panicStopsChaosUntilResume() throws IOException {
        try (Harness harness = new Harness(root, Map.of("target-selection.interval-seconds", 1))) {
            assertTrue(harness.run("dalvedor panic").contains("[DalveDor] PANIC ativado. Mecanica caotica pausada."));
            assertTrue(harness.run("dalvedor status").contains("- panic: true"));
            // A reload keeps the panic in force.
            harness.run("dalvedor reload");
            // Forty ticks at a 1-second interval would draw twice if the reload had lifted panic.
            harness.tick(40);
            assertFalse(harness.printed("Novo bloco amaldicoado"));
            assertTrue(harness.run("dalvedor resume").contains("[DalveDor] Mecanica caotica retomada manualmente."));
            // After resume, one 20-tick interval is enough for a draw.
            harness.tick(20);
            assertTrue(harness.printed("Novo bloco amaldicoado"));
            assertTrue(harness.run("dalvedor status").contains("- panic: false"));
        }
    }

    @Test
    void threeScannerErrorsInARowTriggerPanicButASuccessfulPassResetsTheStreak() throws IOException {
        try (Harness harness = new Harness(root)) {
            DalveDorPlugin plugin = harness.plugin;
            // Calls the scanner directly with a player source that throws, so each run counts as
            // one scan error.
            Runnable failing = () -> plugin.proximityScanner().scan(plugin.pluginConfig(), () -> {
                throw new IllegalStateException("broken");
            });
            failing.run();
            failing.run();
            // This pass has no players and succeeds, so it resets the streak. Fail, fail, success,
            // fail leaves the streak at 1, and the next two failures bring it to 3.
            plugin.proximityScanner().scan(plugin.pluginConfig(), Set::of);
            failing.run();
            assertFalse(plugin.panicManager().isPanic());
            failing.run();
            failing.run();
            assertTrue(plugin.panicManager().isPanic());
            assertTrue(harness.printed("PANIC ativado"));
        }
    }

    @Test
    void lowTpsPausesTheScannerAndRecoveryResumesIt() throws IOException {
        try (Harness harness = new Harness(root, Map.of("scanner.interval-ticks", 5))) {
            // Ticks 100 ms apart read as 10 TPS, under the 18 that min-tps asks for.
            for (int tick = 0; tick < 10; tick++) {
                Harness.sleep(100L);
                harness.tick(1);
            }
            assertTrue(harness.printed("[DalveDor] Sistema pausado por TPS baixo."), harness.output.toString());
            assertTrue(harness.run("dalvedor status").contains("- paused-by-tps: true"));
            // Ticks with no sleep between them read as a high rate, so the guard lifts.
            harness.tick(200);
            assertTrue(harness.printed("[DalveDor] TPS recuperado. Sistema retomado."));
        }
    }

    @Test
    void historyShowsTheNewestTenAuditLines() throws IOException {
        try (Harness harness = new Harness(root)) {
            for (int index = 0; index < 12; index++) {
                harness.run("dalvedor resume");
            }
            List<String> history = harness.run("dalvedor history");
            assertEquals("DalveDor history:", history.get(0));
            // Twelve resume lines were logged, but only the newest 10 are shown; with the header
            // that makes 11.
            assertEquals(11, history.size());
            assertTrue(history.stream().skip(1).allMatch(line -> line.contains("[resume] CONSOLE resumed DalveDor")), history.toString());
        }
    }
}
