/*
 * Checks that RemovedBlockStore keeps a removal recorded in a chunk while a save or load of that
 * chunk still waits on its I/O thread. Each half blocks the thread with holdIoThread and queues
 * the chunk job behind it. It then records a new removal and releases the latch, and joins a later
 * no-op collection before asserting.
 */
package com.dalvedor.dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvedor.dalvedor.storage.RemovedBlockRecord;
import com.dalvedor.dalvedor.storage.RemovedBlockStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changes made while the store's I/O thread still has work queued for the same chunk. A collection
 * whose filter waits on a latch holds that thread, so the queued work runs only on release.
 */
class RemovedBlockStoreTest {
    @TempDir
    Path root;

    /**
     * Records differ only in x: 800, 801 and 802 share a chunk (800 >> 4 = 50), while 1600 falls
     * in chunk 100.
     */
    private static RemovedBlockRecord removal(int x) {
        return new RemovedBlockRecord("world", x, 59, 800, "minecraft:stone", Material.STONE, System.currentTimeMillis(), null, "player1", "proximity-scan");
    }

    private static void holdIoThread(RemovedBlockStore store, CountDownLatch release) {
        // A record in another chunk gives the blocking filter something to run on.
        store.recordRemoval(removal(1600));
        store.collectRecordsAsync(record -> {
            try {
                release.await();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            return false;
        });
    }

    @Test
    void aRemovalMadeDuringAQueuedSaveOrLoadOfItsChunkIsKept() throws IOException {
        try (Harness harness = new Harness(root)) {
            RemovedBlockStore store = harness.plugin.removedBlockStore();
            store.recordRemoval(removal(800));
            CountDownLatch release = new CountDownLatch(1);
            holdIoThread(store, release);
            store.saveDirtyAsync();
            store.recordRemoval(removal(801));
            release.countDown();
            // Runs after everything queued before it.
            store.collectRecordsAsync(record -> false).join();
            // Chunks 50 and 100 were both dirty when the save was queued. The save cleans them,
            // and the removal at 801, made after it was queued, leaves only chunk 50 dirty.
            assertEquals(1, store.dirtyChunkCount(), "the chunk changed after its snapshot");

            // Written and dropped from memory, so the record at 800 can come back only through the
            // queued load.
            store.saveAndUnload(removal(800).chunkKey());
            CountDownLatch releaseLoad = new CountDownLatch(1);
            holdIoThread(store, releaseLoad);
            store.loadChunkAsync(removal(800).chunkKey());
            store.recordRemoval(removal(802));
            releaseLoad.countDown();
            store.collectRecordsAsync(record -> false).join();
            assertTrue(store.isRemoved(removal(802).blockKey()), "recorded while the load was queued");
            assertTrue(store.isRemoved(removal(800).blockKey()), "read from the file");
        }
    }
}
