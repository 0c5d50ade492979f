package com.dalvedor.dalvedor.storage;

import org.bukkit.block.Block;

/**
 * Names one block position of one world.
 */
public record BlockKey(String worldName, int x, int y, int z) {
    public static BlockKey from(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * >> 4 floors negative coordinates too, so x = -1 is in chunk -1.
     */
    public ChunkKey chunkKey() {
        return new ChunkKey(worldName, x >> 4, z >> 4);
    }

    /**
     * 0..15 within the chunk; & 15 keeps negative coordinates in range, so x = -1 gives 15.
     */
    public int localX() {
        return x & 15;
    }

    public int localZ() {
        return z & 15;
    }

    /**
     * Unique within its chunk, which already fixes the world and the chunk position.
     */
    public String localStorageKey() {
        return localX() + ":" + y + ":" + localZ();
    }
}
