/*
 * Checks how BlockKey maps negative world coordinates to a chunk, a local column, a chunk file
 * path and a local storage key.
 */
package com.dalvedor.dalvedor.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BlockKeyTest {
    @Test
    void negativeCoordinatesFloorToTheirChunkAndStayLocalInRange() {
        BlockKey key = new BlockKey("world", -1, -60, -17);
        // Chunks floor toward negative infinity: x -1 lies in chunk -1, and z -17 in chunk -2. The
        // local offsets are -1 - (-16) = 15 and -17 - (-32) = 15.
        assertEquals(new ChunkKey("world", -1, -2), key.chunkKey());
        assertEquals(15, key.localX());
        assertEquals(15, key.localZ());
        assertEquals(Path.of("data", "world", "-1_-2.dat"), key.chunkKey().resolve(Path.of("data")));
        // Same chunk and local column, other heights or columns: other keys.
        assertNotEquals(key.localStorageKey(), new BlockKey("world", -1, 60, -17).localStorageKey());
        assertNotEquals(key.localStorageKey(), new BlockKey("world", -2, -60, -17).localStorageKey());
        // Block (15, -60, 15) sits in chunk (0, 0) but has the same local column and height, so
        // its local key matches.
        assertEquals(key.localStorageKey(), new BlockKey("world", 15, -60, 15).localStorageKey());
    }
}
