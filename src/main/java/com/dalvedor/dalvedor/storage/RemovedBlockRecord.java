/*
 * Holds one removed block as an immutable value: its world and position, its saved block data and
 * material, when it was removed, what caused it and why. The key methods derive grouping keys from
 * the position.
 */
package com.dalvedor.dalvedor.storage;

import java.util.UUID;

import org.bukkit.Material;

public record RemovedBlockRecord(
        String worldName,
        int x,
        int y,
        int z,
        String blockData,
        Material material,
        long timestamp,
        UUID causeUuid,
        String causeName,
        String reason
) {
    public BlockKey blockKey() {
        return new BlockKey(worldName, x, y, z);
    }

    public ChunkKey chunkKey() {
        return blockKey().chunkKey();
    }

    public String localStorageKey() {
        return blockKey().localStorageKey();
    }
}
