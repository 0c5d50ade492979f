/*
 * Exercises the jobs that act on players and the world: the proximity scanner and its budgets,
 * nearby-only notices, simulate, the block preview, permissions, rollback by selection, void
 * rescue and chunk record files. Each test starts through start, which curses stone, chest and
 * bedrock, runs the scanner every tick and puts an op named player1 online. The as prefix runs a
 * command as that player. Removal counts are read from the stats reply and polled, because chunk
 * records load in the background.
 */
package com.dalvedor.dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJobsTest {
    @TempDir
    Path root;

    /**
     * Stone, chest and bedrock cursed before start; chaos runs every tick, and the player is op.
     */
    private Harness start(Map<String, Object> extra) throws IOException {
        Harness.writeCursedBlocks(root, "minecraft:stone", "minecraft:chest", "minecraft:bedrock");
        // Copied into a HashMap so that putAll lets extra override either default.
        Map<String, Object> config = new HashMap<>(Map.of("scanner.interval-ticks", 1, "messages.cooldown-seconds", 60));
        config.putAll(extra);
        Harness harness = new Harness(root, config);
        harness.run("op player1");
        harness.run("join player1");
        // Returned open; each caller closes it, which stops the server.
        return harness;
    }

    private static long removed(Harness harness) {
        // Relies on the removal counter being at index 3 of the stats reply, so reordering stats
        // lines breaks every caller.
        return Long.parseLong(harness.run("dalvedor stats").get(3).replace("- removidos desde ligar: ", ""));
    }

    @Test
    void scannerRemovesCursedBlocksWithinTheBoxAndBudgetLeavingProtectedOnes() throws IOException {
        // The vault region covers the single block 102,59,102, whose stone must survive.
        try (Harness harness = start(Map.of("protected-regions.vault.enabled", true,
                "protected-regions.vault.min", List.of(102, 59, 102), "protected-regions.vault.max", List.of(102, 59, 102)))) {
            harness.run("setblock 100 59 100 chest");
            harness.run("setblock 101 59 101 bedrock");
            // The box reaches 7 blocks each way from the player, so it spans 93..107 in X and Z.
            harness.run("move player1 100 64 100");
            harness.awaitOutput("[DalveDor] 60 blocos Stone foram removidos perto de player1. [Ver bloco]");
            // One scan removes at most 60 for a player, so the first notice counts exactly 60 even
            // though more blocks matched.
            assertEquals(60, removed(harness), "one scan removes at most the per-player budget");
            // The layer y = 59 of the 15 x 15 box, less the chest, the bedrock and the protected stone.
            harness.tickUntil("the whole layer", () -> removed(harness) == 222);
            // 15 x 15 = 225, and the three kept blocks leave 222. Twenty more ticks prove that
            // nothing else goes.
            harness.tick(20);
            assertEquals(222, removed(harness));
            assertEquals("minecraft:chest", harness.block(100, 59, 100));
            assertEquals("minecraft:bedrock", harness.block(101, 59, 101));
            assertEquals("minecraft:stone", harness.block(102, 59, 102));
            // 93,59,107 is a corner of the box and is cleared. 92,59,100 lies one block outside
            // it, and 100,58,100 lies below the layer, so both stay stone.
            assertEquals("minecraft:air", harness.block(93, 59, 107));
            assertEquals("minecraft:stone", harness.block(92, 59, 100));
            assertEquals("minecraft:stone", harness.block(100, 58, 100));
            assertTrue(harness.run("dalvedor stats").contains("- jogador mais ativo: player1 (222)"));
        }
    }

    @Test
    void perTickBudgetIsSharedByAllPlayers() throws IOException {
        // player2 stands far off at 300,300, yet the first removal tick shows 10 in total: the
        // per-tick limit is shared by both players.
        try (Harness harness = start(Map.of("scanner.max-blocks-per-tick", 10))) {
            harness.run("join player2");
            harness.run("move player2 300 64 300");
            harness.tickUntil("a removal", () -> removed(harness) > 0);
            assertEquals(10, removed(harness));
        }
    }

    @Test
    void onlyNearbyAnnouncementsReachJustThatPlayer() throws IOException {
        // With only-nearby-player, the removal notice reaches player1 alone, never player2 and
        // never as a broadcast.
        try (Harness harness = start(Map.of("messages.only-nearby-player", true))) {
            harness.run("join player2");
            harness.awaitOutput("[player1] [DalveDor] 60 blocos Stone foram removidos perto de player1.");
            assertFalse(harness.printed("[player2] [DalveDor] 60 blocos Stone foram removidos perto de player1."));
            // Broadcast lines carry no player prefix, so none may start with the notice text
            // itself.
            assertFalse(harness.output.stream().anyMatch(line -> line.startsWith("[DalveDor] 60 blocos")));
        }
    }

    @Test
    void simulateCountsMatchesWithoutRemovingAndRefusesTheConsole() throws IOException {
        // With enabled false nothing is removed, so simulate sees the full layer.
        try (Harness harness = start(Map.of("enabled", false))) {
            harness.run("move player1 100 64 100");
            // Chunks whose records are still being read are left for a later pass.
            harness.tickUntil("the chunks' records", () -> harness.run("as player1 dalvedor simulate")
                    .contains("[player1] - blocos que seriam removidos: 225"));
            // 225 is the whole 15 x 15 layer. The box 93..107 spans chunks 5 and 6 in both X and
            // Z, since 93 >> 4 = 5 and 107 >> 4 = 6, which gives the 4 chunks.
            List<String> report = harness.run("as player1 dalvedor simulate");
            assertTrue(report.contains("[player1] - chunks afetadas: 4"));
            assertTrue(report.contains("[player1] - risco estimado: alto"));
            assertTrue(report.contains("[player1] - backup completo recomendado: false"));
            // Simulate only counts; the block is still there.
            assertEquals("minecraft:stone", harness.block(100, 59, 100));
            // The console has no position, so simulate refuses it.
            assertEquals(List.of("DalveDor: simulate precisa ser executado por jogador."), harness.run("dalvedor simulate"));
        }
    }

    @Test
    void showPreviewsTheBlockAndItsInventoryIsLocked() throws IOException {
        try (Harness harness = start(Map.of("enabled", false))) {
            // The preview is tried without op.
            harness.run("deop player1");
            assertEquals(List.of("[player1] DalveDor: nenhum bloco alvo ativo."), harness.run("as player1 dalvedor show"));
            // The first call passes no argument and no target is active, so the player gets the
            // no-target reply. Given a block, show sends a title, an action bar, a sound and a
            // one-item inventory at slot 4. A leading slash is accepted.
            assertEquals(List.of("[player1 title] Stone | minecraft:stone", "[player1 action bar] minecraft:stone",
                    "[player1 sound] BLOCK_NOTE_BLOCK_PLING",
                    "[player1 inventory] DalveDor: 4=STONE x1 {display-name=Stone, lore=[minecraft:stone]}"),
                    harness.run("as player1 /dalvedor show minecraft:stone"));
            // A click in that preview inventory is cancelled, so the item stays put.
            assertEquals(List.of("Click by player1 on slot 4 was cancelled"), harness.run("click player1 4"));
            assertEquals(List.of("[player1] DalveDor: bloco invalido."), harness.run("as player1 dalvedor show nope"));
            assertEquals(List.of("DalveDor: apenas jogadores podem ver o preview."), harness.run("dalvedor show stone"));
        }
    }

    @Test
    void permissionsFollowPluginYmlDefaults() throws IOException {
        try (Harness harness = start(Map.of("enabled", false))) {
            harness.run("deop player1");
            // The refusal names the missing node, and panic stays off until player1 is op again.
            assertEquals(List.of("[player1] DalveDor: sem permissao (dalvedor.panic)."), harness.run("as player1 dalvedor panic"));
            assertFalse(harness.plugin.panicManager().isPanic());
            harness.run("op player1");
            harness.run("as player1 dalvedor panic");
            assertTrue(harness.plugin.panicManager().isPanic());
        }
    }

    @Test
    void rollbackPutsBlocksBackBySelection() throws IOException {
        try (Harness harness = start(Map.of())) {
            // The 225 blocks around spawn are removed first; toggle then stops the scanner, so
            // restored blocks are not taken again.
            harness.tickUntil("the layer around spawn", () -> removed(harness) == 225);
            harness.run("dalvedor toggle");
            assertEquals(List.of("DalveDor: duracao invalida. Use 5m, 10m, 1h."), harness.run("dalvedor rollback xyz"));
            assertEquals("DalveDor: rollback radius precisa ser executado por jogador.", harness.run("dalvedor rollback radius 3").get(0));
            // Radius 5 around player1 restores 1 block here: 0,59,0 comes back while 1,59,0 stays
            // air.
            harness.run("as player1 dalvedor rollback radius 5");
            harness.awaitOutput("rollback concluido. Restaurados: 1, ignorados: 0.");
            assertEquals("minecraft:stone", harness.block(0, 59, 0));
            assertEquals("minecraft:air", harness.block(1, 59, 0));
            // An unknown player finds nothing. PLAYER1 matches player1 in any case and restores
            // the other 224, since 1 + 224 = 225.
            harness.run("dalvedor rollback player nobody");
            harness.awaitOutput("DalveDor: nenhum bloco encontrado para rollback.");
            harness.run("dalvedor rollback player PLAYER1");
            harness.awaitOutput("rollback concluido. Restaurados: 224, ignorados: 0.");
            assertEquals("minecraft:stone", harness.block(7, 59, 7));
            // With every record restored, the 5-minute window finds nothing left.
            harness.run("dalvedor rollback 5m");
            harness.awaitOutput("DalveDor: nenhum bloco encontrado para rollback.");
        }
    }

    @Test
    void rollbackAllWaitsForConfirmAndCanBeCancelledWhileRunning() throws IOException {
        // One block per tick makes the running rollback slow enough to cancel part way.
        try (Harness harness = start(Map.of("rollback.max-blocks-restored-per-tick", 1))) {
            harness.tickUntil("the layer around spawn", () -> removed(harness) == 225);
            harness.run("dalvedor toggle");
            // Both the console and player1 ask for all. The count is reported to player1, and the
            // console's confirm then starts it.
            harness.run("dalvedor rollback all");
            harness.run("as player1 dalvedor rollback all");
            harness.awaitOutput("[player1] DalveDor: rollback 'all' encontrou 225 blocos.");
            assertEquals(List.of("DalveDor: rollback iniciado (225 blocos)."), harness.run("dalvedor rollback confirm"));
            // A second confirm while a rollback runs is refused.
            assertEquals(List.of("[player1] DalveDor: ja existe rollback em andamento."), harness.run("as player1 dalvedor rollback confirm"));
            // Ten ticks at one block per tick restore 10 before the cancel.
            harness.tick(10);
            assertEquals(List.of("DalveDor: rollback ativo cancelado."), harness.run("dalvedor rollback cancel"));
            harness.awaitOutput("DalveDor: rollback cancelado. Restaurados: 10, ignorados: 0.");
            // Cancel leaves no request pending, so nothing is left to confirm.
            assertEquals(List.of("DalveDor: nao ha rollback pendente."), harness.run("dalvedor rollback confirm"));
            // Two requests at once: the one collected second finds the first running.
            harness.run("dalvedor rollback last");
            harness.run("as player1 dalvedor rollback last");
            harness.awaitOutput("[player1] DalveDor: ja existe rollback em andamento.");
            // 225 removed less 10 restored leaves 215 for the console's request, while player1's
            // request gets the already-running refusal.
            assertTrue(harness.printed("DalveDor: rollback iniciado (215 blocos)."));
            assertFalse(harness.printed("[player1] DalveDor: rollback iniciado"));
        }
    }

    @Test
    void voidRescueReturnsToTheLastSafeSpotOrSpawn() throws IOException {
        try (Harness harness = start(Map.of("enabled", false))) {
            harness.run("join player2");
            // player2 has no safe spot yet, so falling to y -80 sends it back to the spawn height
            // 64.
            harness.run("move player2 0 -80 0");
            assertEquals(64.0D, Bukkit.getPlayerExact("player2").getLocation().getY());
            harness.run("move player1 20 64 -20");
            // At y -71 player1 is left alone; at -80 it returns to its last safe place, 20,64,-20.
            harness.run("move player1 20 -71 -20");
            assertEquals(-71.0D, Bukkit.getPlayerExact("player1").getLocation().getY(), "above the rescue depth");
            harness.run("move player1 20 -80 -20");
            Location back = Bukkit.getPlayerExact("player1").getLocation();
            assertEquals(List.of(20.0D, 64.0D, -20.0D), List.of(back.getX(), back.getY(), back.getZ()));
        }
    }

    @Test
    void chunkRecordsAreSavedOnUnloadAndReadBackLaterAndAfterARestart() throws IOException {
        // Not opened in try, because this harness is stopped part way through and a second one
        // reopens the same root.
        Harness harness = start(Map.of());
        harness.run("move player1 -100 64 -100");
        harness.tickUntil("removals away from spawn", () -> removed(harness) > 0);
        harness.run("dalvedor toggle");
        // Index 4 of the stats reply holds the count of loaded records.
        long records = Long.parseLong(harness.run("dalvedor stats").get(4).replace("- registros carregados: ", ""));
        // Moving far away unloads the chunks around -100,-100 and writes their records. -100 >> 4
        // = -7, which gives data/world/-7_-7.dat.
        harness.run("move player1 -1000 64 -1000");
        Path chunkFile = harness.dataFolder().resolve("data/world/-7_-7.dat");
        harness.tickUntil("the unloaded chunk's file", () -> Files.exists(chunkFile));
        // Unloading drops those records from memory.
        assertTrue(harness.run("dalvedor stats").contains("- registros carregados: 0"));
        // Coming back reads the file again, so the same count returns.
        harness.run("move player1 -100 64 -100");
        harness.tickUntil("the records read back", () -> harness.run("dalvedor stats").contains("- registros carregados: " + records));
        harness.stop();
        try (Harness restarted = new Harness(root)) {
            // After the restart the records come only from the files, so rollback all finds the
            // same number and puts stone back at -100,59,-100.
            restarted.run("dalvedor rollback all");
            restarted.awaitOutput("DalveDor: rollback 'all' encontrou " + records + " blocos.");
            restarted.run("dalvedor rollback confirm");
            restarted.awaitOutput("Restaurados: " + records + ", ignorados: 0.");
            assertEquals("minecraft:stone", restarted.block(-100, 59, -100));
        }
    }

    @Test
    void snapshotArgumentCompletesOnlinePlayerNames() throws IOException {
        try (Harness harness = start(Map.of("enabled", false))) {
            harness.run("join player2");
            // An empty argument offers every online name, and name prefixes match in any case.
            assertEquals(List.of("Completions: [player1, player2]"), harness.run("complete dalvedor snapshot save "));
            assertEquals(List.of("Completions: [player2]"), harness.run("complete dalvedor snapshot restore PLAYER2"));
        }
    }
}
