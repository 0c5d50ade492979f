/*
 * Drives the plugin through Harness console commands to test player snapshots and safepoints. A
 * snapshot saves and restores inventory, potion effects, health, game mode and position, and each
 * player's folder is pruned to the configured maximum. Snapshots are also written on a tick
 * interval, and a safepoint restore rolls back block removals made after it. Each test starts a
 * fresh Harness over the temporary root with config overrides and compares replies to the exact
 * lines the plugin prints.
 */
package com.dalvedor.dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotTest {
    @TempDir
    Path root;

    /**
     * Counts the entries directly in a folder, giving 0 when the folder does not exist yet because
     * nothing has been saved. The stream is closed so the directory handle is released.
     */
    private static long files(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> listing = Files.list(folder)) {
            return listing.count();
        }
    }

    /**
     * Snapshot files are expected under the data folder in snapshots/<player UUID>/.
     */
    private Path playerFolder(Harness harness, Player player) {
        return harness.dataFolder().resolve("snapshots").resolve(player.getUniqueId().toString());
    }

    @Test
    void saveThenRestoreBringsBackItemsEffectsVitalsAndPosition() throws IOException {
        try (Harness harness = new Harness(root, Map.of("enabled", false))) {
            harness.run("join player1");
            Player player = Bukkit.getPlayerExact("player1");
            harness.run("give player1 diamond 5");
            harness.run("effect player1 speed 30 1");
            harness.run("move player1 5 64 -5");
            player.setHealth(7.5D);
            player.setGameMode(GameMode.CREATIVE);
            assertEquals(List.of("DalveDor: snapshot salvo para player1"), harness.run("dalvedor snapshot save player1"));
            // Every change below alters something the snapshot captured, so each assertion after
            // the restore can only pass if that part was put back.
            harness.run("clear player1");
            harness.run("effect player1 poison 5 0");
            harness.run("move player1 40 64 40");
            player.setHealth(20.0D);
            player.setGameMode(GameMode.SURVIVAL);
            assertEquals(List.of("DalveDor: snapshot restaurado para player1"), harness.run("dalvedor snapshot restore player1"));
            assertEquals(Material.DIAMOND, player.getInventory().getStorageContents()[0].getType());
            assertEquals(5, player.getInventory().getStorageContents()[0].getAmount());
            assertEquals(1, player.getActivePotionEffects().size());
            PotionEffect effect = player.getActivePotionEffects().iterator().next();
            // The effect was given for 30 seconds, which is 30 × 20 = 600 ticks, with amplifier 1.
            // A single effect means the poison added after the save was removed, not kept beside
            // the restored speed.
            assertEquals(List.of(PotionEffectType.SPEED, 600, 1), List.of(effect.getType(), effect.getDuration(), effect.getAmplifier()));
            assertEquals(List.of(5.0D, -5.0D), List.of(player.getLocation().getX(), player.getLocation().getZ()));
            assertEquals(7.5D, player.getHealth());
            assertEquals(GameMode.CREATIVE, player.getGameMode());
            // The harness's inv command lists slots as slot=MATERIAL xAmount.
            List<String> inv = harness.run("inv player1");
            assertTrue(inv.get(0).contains("0=DIAMOND x5"), inv.toString());
        }
    }

    @Test
    void snapshotCommandsActOnOnlinePlayersAndKeepTheNewestFiles() throws IOException {
        // With a limit of 2 snapshots, a third save must drop the oldest file.
        try (Harness harness = new Harness(root, Map.of("enabled", false, "snapshots.max-snapshots-per-player", 2))) {
            assertEquals(List.of("DalveDor: nenhum snapshot salvo."), harness.run("dalvedor snapshot list"));
            assertEquals(List.of("DalveDor: jogador online nao encontrado."), harness.run("dalvedor snapshot save nobody"));
            // A missing name gets the same reply as an unknown one.
            assertEquals(List.of("DalveDor: jogador online nao encontrado."), harness.run("dalvedor snapshot save"));
            harness.run("join player1");
            harness.run("join player2");
            assertEquals(List.of("DalveDor: nenhum snapshot encontrado para player1"), harness.run("dalvedor snapshot restore player1"));
            // Three saves against the limit of 2 leave 2 files. The 5 ms pause keeps each save
            // apart in time from the one before.
            for (int save = 0; save < 3; save++) {
                harness.run("dalvedor snapshot save player1");
                Harness.sleep(5L);
            }
            assertEquals(2, files(playerFolder(harness, Bukkit.getPlayerExact("player1"))));
            // saveall adds one snapshot per online player: player1 goes from 2 to 3 and is pruned
            // back to 2, while player2 gets its first.
            assertEquals(List.of("DalveDor: snapshots salvos para jogadores online."), harness.run("dalvedor snapshot saveall"));
            List<String> list = harness.run("dalvedor snapshot list");
            assertEquals("DalveDor: snapshots por jogador:", list.get(0));
            assertTrue(list.containsAll(List.of("- player1: 2", "- player2: 1")), list.toString());
            // The apple is given after player2's only snapshot, which held an empty inventory, so
            // restoring must empty slot 0 again. The count of 2 covers both online players.
            harness.run("give player2 apple 1");
            assertEquals(List.of("DalveDor: snapshots restaurados para 2 jogadores online."), harness.run("dalvedor snapshot restoreall"));
            assertNull(Bukkit.getPlayerExact("player2").getInventory().getStorageContents()[0]);
            harness.run("quit player2");
            assertTrue(harness.run("dalvedor snapshot list").contains("- player2: 1"), "an offline player is still named");
        }
    }

    @Test
    void automaticSnapshotsAreWrittenEachInterval() throws IOException {
        // One minute is 1200 ticks at 20 ticks per second.
        try (Harness harness = new Harness(root, Map.of("enabled", false, "snapshots.auto-save-interval-minutes", 1))) {
            harness.run("join player1");
            Path folder = playerFolder(harness, Bukkit.getPlayerExact("player1"));
            // After 1199 ticks nothing has been written; the 1200th tick writes the first
            // automatic snapshot.
            harness.tick(1199);
            assertEquals(0, files(folder));
            harness.tick(1);
            assertEquals(1, files(folder));
            // Pauses so the second automatic save is apart in time from the first, then runs one
            // more full interval.
            Harness.sleep(5L);
            harness.tick(1200);
            assertEquals(2, files(folder));
        }
    }

    @Test
    void safepointRestorePutsPlayersAndTargetBackAndRollsBackLaterRemovals() throws IOException {
        // The cursed-blocks list given to this harness holds minecraft:stone.
        Harness.writeCursedBlocks(root, "minecraft:stone");
        try (Harness harness = new Harness(root, Map.of("enabled", false, "scanner.interval-ticks", 1))) {
            harness.run("join player1");
            harness.run("give player1 diamond 5");
            // The target is dirt when the safepoint is created and stone afterwards, so a restored
            // "- target: minecraft:dirt" shows that the safepoint brought back the target.
            harness.run("dalvedor set dirt");
            String created = harness.run("dalvedor safepoint create").get(0);
            // The safepoint id is the last space-separated word of the create reply.
            String id = created.substring(created.lastIndexOf(' ') + 1);
            Player player = Bukkit.getPlayerExact("player1");
            assertTrue(Files.exists(harness.dataFolder().resolve("safepoints/" + id + "/players/" + player.getUniqueId() + ".yml")));
            harness.run("clear player1");
            harness.run("dalvedor set stone");
            // Toggles the run on with a scan every tick, waits for 225 removals, then toggles it
            // off before restoring.
            harness.run("dalvedor toggle");
            harness.tickUntil("removals after the safepoint", () -> harness.plugin.statsManager().removedSinceStart() == 225);
            harness.run("dalvedor toggle");
            assertTrue(harness.run("dalvedor safepoint restore")
                    .contains("DalveDor: safepoint " + id + " restaurou 1 snapshots. Iniciando rollback desde o marcador."));
            // The rollback finishes after the restore command returns, so the test waits for its
            // report line. The report must show all 225 removals restored and none skipped.
            harness.awaitOutput("DalveDor: rollback concluido. Restaurados: 225, ignorados: 0.");
            assertEquals(Material.DIAMOND, player.getInventory().getStorageContents()[0].getType());
            assertTrue(harness.run("dalvedor status").contains("- target: minecraft:dirt"));
            // In the flat test world y 59 is generated as stone, so seeing stone here means this
            // removed block was rolled back.
            assertEquals("minecraft:stone", harness.block(0, 59, 0));
        }
    }

    @Test
    void safepointRestoreWithoutAnySafepointSaysSo() throws IOException {
        // With no safepoint made before start, none exists, and both restore and info give the
        // same reply.
        try (Harness harness = new Harness(root, Map.of("safepoint.create-before-start", false))) {
            assertEquals(List.of("DalveDor: nenhum safepoint encontrado."), harness.run("dalvedor safepoint restore"));
            assertEquals(List.of("DalveDor: nenhum safepoint encontrado."), harness.run("dalvedor safepoint info"));
        }
    }
}
