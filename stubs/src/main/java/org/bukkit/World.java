// Stand-in for Paper's org.bukkit.World (not Paper): one flat world generated on demand, whose
// changed blocks are kept in memory and in <world folder>/blocks.txt.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public final class World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    /**
     * Chunks this close to a player, or to the spawn chunk, stay loaded.
     */
    private static final int PLAYER_CHUNK_RADIUS = 2;
    private static final int SPAWN_CHUNK_RADIUS = 1;

    private final String name;
    private final File folder;
    private final Map<BlockPos, BlockData> changed = new HashMap<>();
    private final Map<Long, Chunk> loaded = new LinkedHashMap<>();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        read();
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public int getMinHeight() {
        // Fixed at -64. In Paper the minimum comes from the world's dimension, so it is 0 in the
        // Nether.
        return MIN_HEIGHT;
    }

    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    public Location getSpawnLocation() {
        // Always (0.5, 64, 0.5) here, whereas Paper returns the world's stored spawn point.
        return new Location(this, 0.5D, 64.0D, 0.5D);
    }

    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loaded.containsKey(chunkId(x, z));
    }

    /**
     * Every chunk of a flat world can be made, so this always succeeds.
     */
    public boolean loadChunk(int x, int z, boolean generate) {
        // The generate flag is ignored. In Paper, false leaves a chunk that was never generated
        // unloaded and returns false.
        if (!isChunkLoaded(x, z)) {
            Chunk chunk = new Chunk(this, x, z);
            loaded.put(chunkId(x, z), chunk);
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /**
     * The stand-in host's: the block kept at a position, else the flat world's layer there.
     */
    public BlockData blockDataAt(int x, int y, int z) {
        BlockData data = changed.get(new BlockPos(x, y, z));
        return data != null ? data : generated(y).createBlockData();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y >= MIN_HEIGHT && y < MAX_HEIGHT) {
            changed.put(new BlockPos(x, y, z), data);
        }
    }

    private static Material generated(int y) {
        if (y < MIN_HEIGHT) {
            return Material.VOID_AIR;
        }
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        if (y <= 59) {
            return Material.STONE;
        }
        if (y <= 62) {
            return Material.DIRT;
        }
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    /**
     * The stand-in host's: loads the spawn chunks and those near the given spots, and unloads the
     * rest, firing ChunkLoadEvent and ChunkUnloadEvent.
     */
    public void keepChunksAround(List<Location> spots) {
        Set<Long> wanted = new HashSet<>();
        List<int[]> toLoad = new ArrayList<>();
        addSquare(wanted, toLoad, 0, 0, SPAWN_CHUNK_RADIUS);
        for (Location spot : spots) {
            addSquare(wanted, toLoad, spot.getBlockX() >> 4, spot.getBlockZ() >> 4, PLAYER_CHUNK_RADIUS);
        }
        for (Chunk chunk : getLoadedChunks()) {
            if (!wanted.contains(chunkId(chunk.getX(), chunk.getZ()))) {
                loaded.remove(chunkId(chunk.getX(), chunk.getZ()));
                Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
            }
        }
        for (int[] chunk : toLoad) {
            loadChunk(chunk[0], chunk[1], true);
        }
    }

    private static void addSquare(Set<Long> wanted, List<int[]> toLoad, int centreX, int centreZ, int radius) {
        for (int x = centreX - radius; x <= centreX + radius; x++) {
            for (int z = centreZ - radius; z <= centreZ + radius; z++) {
                if (wanted.add(chunkId(x, z))) {
                    toLoad.add(new int[] {x, z});
                }
            }
        }
    }

    /**
     * The stand-in host's save-all: every changed block, one "x y z data" line each.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        changed.forEach((pos, data) -> lines.add(pos.x() + " " + pos.y() + " " + pos.z() + " " + data.getAsString(false)));
        try {
            Files.createDirectories(folder.toPath());
            Files.write(blocksFile(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void read() {
        try {
            if (!Files.exists(blocksFile())) {
                return;
            }
            for (String line : Files.readAllLines(blocksFile(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 4) {
                    setBlockData(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), BlockData.parse(parts[3]));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private Path blocksFile() {
        return folder.toPath().resolve("blocks.txt");
    }

    private static long chunkId(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private record BlockPos(int x, int y, int z) {
    }
}
