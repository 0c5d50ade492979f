package com.dalvedor.dalvedor.storage;

import java.nio.file.Path;

import org.bukkit.Chunk;

/**
 * Names one chunk of one world, and the file its removed-block records are kept in.
 */
public record ChunkKey(String worldName, int chunkX, int chunkZ) {
    public static ChunkKey from(Chunk chunk) {
        return new ChunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    /**
     * root/<world>/<chunkX>_<chunkZ>.dat, the layout RemovedBlockStore.parseChunkKey reads back.
     */
    public Path resolve(Path root) {
        return root.resolve(worldName).resolve(chunkX + "_" + chunkZ + ".dat");
    }
}
