/*
 * Holds removed-block records in memory per chunk and persists each chunk to its own binary file
 * under the plugin's data folder. Chunks are read on demand through loadChunkAsync or
 * loadChunkNow. They are changed by recordRemoval and markRestored, which set a dirty flag, and
 * written back by autosave, unload or shutdown. All asynchronous reads, writes and searches go
 * through one I/O thread, so they run one at a time in the order they were queued. A save writes a
 * snapshot copied on the calling thread, so later changes never alter a write in progress.
 */
package com.dalvedor.dalvedor.storage;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.block.MaterialUtil;
import com.dalvedor.dalvedor.config.PluginConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class RemovedBlockStore {
    /**
     * The marker and version form the header of each chunk file, and readChunkData rejects a file
     * whose pair differs.
     */
    private static final int MAGIC = 0x43424C4B;
    private static final int VERSION = 1;

    private final Plugin plugin;
    private final AuditLogger auditLogger;
    private final Path dataRoot;
    /**
     * Presence of a key here is what counts as "loaded" for isChunkLoaded, isRemoved and the count
     * methods.
     */
    private final ConcurrentHashMap<ChunkKey, ChunkData> chunks = new ConcurrentHashMap<>();
    /**
     * Keys with a read already queued, so repeated loadChunkAsync calls for one chunk queue a
     * single read.
     */
    private final Set<ChunkKey> loading = ConcurrentHashMap.newKeySet();
    /**
     * A single worker runs tasks strictly in submission order, so a chunk's save always finishes
     * before a later-queued read or search. As a daemon thread it does not keep the JVM alive.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DalveDor-Storage");
        thread.setDaemon(true);
        return thread;
    });
    private BukkitTask autosaveTask;

    public RemovedBlockStore(Plugin plugin, AuditLogger auditLogger) {
        this.plugin = plugin;
        this.auditLogger = auditLogger;
        // Chunk files live under the plugin's data folder in a "data" subfolder.
        this.dataRoot = plugin.getDataFolder().toPath().resolve("data");
    }

    public void startAutosave(PluginConfig config) {
        stopAutosave();
        // Seconds become server ticks at 20 per second, so 300 seconds gives 6000 ticks. This
        // value is both the first delay and the period.
        long ticks = config.storage().autosaveIntervalSeconds() * 20L;
        this.autosaveTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::saveDirtyAsync,
                ticks,
                ticks
        );
    }

    public void stopAutosave() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }

    public boolean isChunkLoaded(ChunkKey key) {
        return chunks.containsKey(key);
    }

    public void loadChunkAsync(ChunkKey key) {
        // Skips the read when the chunk is in memory, or when another call has already queued a
        // read for it.
        if (chunks.containsKey(key) || !loading.add(key)) {
            return;
        }
        ioExecutor.execute(() -> {
            try {
                // A removal recorded while this load waited or ran created the entry already. Its
                // records are newer, so the file's records only fill positions it lacks.
                chunks.merge(key, readChunkData(key), (live, loaded) -> {
                    loaded.records.forEach(live.records::putIfAbsent);
                    return live;
                });
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to load DalveDor chunk data " + key, exception);
                auditLogger.log("storage-error", "load " + key + ": " + exception.getMessage());
                // After a failed read an empty entry is installed, so the chunk counts as loaded
                // and can still take new removals.
                chunks.putIfAbsent(key, new ChunkData(key));
            } finally {
                // Clearing the key in finally lets a later call queue a fresh read once the chunk
                // has been unloaded again.
                loading.remove(key);
            }
        });
    }

    /**
     * Reads on the caller's thread, bypassing the loading set. It first waits for the work already
     * queued on the I/O thread, so a pending save or load of this chunk is done before the read.
     */
    public void loadChunkNow(ChunkKey key) {
        CompletableFuture.runAsync(() -> { }, ioExecutor).join();
        // An entry already in memory is kept, so its unsaved records are not replaced by the
        // file's.
        if (chunks.containsKey(key)) {
            return;
        }
        try {
            chunks.put(key, readChunkData(key));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to load DalveDor chunk data " + key, exception);
            chunks.putIfAbsent(key, new ChunkData(key));
        }
    }

    public boolean isRemoved(BlockKey key) {
        ChunkData data = chunks.get(key.chunkKey());
        // This only consults memory: a block in a chunk that is not loaded reports false even if
        // its file lists it.
        return data != null && data.records.containsKey(key.localStorageKey());
    }

    public void recordRemoval(RemovedBlockRecord record) {
        // If the chunk is not in memory, an entry is created. A later loadChunkAsync then merges
        // the file's records into it without replacing this one.
        ChunkData data = chunks.computeIfAbsent(record.chunkKey(), ChunkData::new);
        data.records.put(record.localStorageKey(), record);
        data.dirty = true;
    }

    public void markRestored(RemovedBlockRecord record) {
        // An absent chunk gets an empty entry, which is then flagged dirty like any other change.
        ChunkData data = chunks.computeIfAbsent(record.chunkKey(), ChunkData::new);
        data.records.remove(record.localStorageKey());
        data.dirty = true;
    }

    public void saveAndUnload(ChunkKey key) {
        // The entry leaves the map before the snapshot is queued. A clean chunk is dropped without
        // a write.
        ChunkData data = chunks.remove(key);
        if (data == null) {
            return;
        }
        if (data.dirty) {
            saveSnapshotAsync(data.snapshot());
        }
    }

    public void saveDirtyAsync() {
        // This is the autosave body, run on a scheduler thread. It only queues writes, so the file
        // I/O still happens on the single I/O thread.
        for (ChunkData data : chunks.values()) {
            if (data.dirty) {
                saveSnapshotAsync(data.snapshot());
            }
        }
    }

    public void saveAllAsync() {
        // Unlike saveDirtyAsync, this also rewrites clean chunks.
        for (ChunkData data : chunks.values()) {
            saveSnapshotAsync(data.snapshot());
        }
    }

    public void flushAndShutdown(boolean saveAll) {
        stopAutosave();
        // No new tasks are accepted after this. Queued saves get up to five seconds to finish
        // before the remaining ones are cancelled.
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
            ioExecutor.shutdownNow();
        }

        // The executor is shut down, so the final writes run directly on the caller's thread, one
        // chunk at a time.
        if (saveAll) {
            for (ChunkData data : chunks.values()) {
                try {
                    writeChunkSnapshot(data.snapshot());
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.WARNING, "Failed to flush DalveDor chunk data", exception);
                }
            }
        }
    }

    public CompletableFuture<List<RemovedBlockRecord>> collectRecordsAsync(Predicate<RemovedBlockRecord> predicate) {
        // Running on the I/O thread means every save queued earlier has finished before the files
        // are scanned.
        return CompletableFuture.supplyAsync(() -> collectRecords(predicate), ioExecutor);
    }

    private List<RemovedBlockRecord> collectRecords(Predicate<RemovedBlockRecord> predicate) {
        List<RemovedBlockRecord> records = new ArrayList<>();
        // Keys are copied before the memory scan, so a chunk already read from memory is not read
        // again from its file.
        Set<ChunkKey> loadedKeys = new HashSet<>(chunks.keySet());
        for (ChunkData data : chunks.values()) {
            for (RemovedBlockRecord record : data.records.values()) {
                if (predicate.test(record)) {
                    records.add(record);
                }
            }
        }

        // With no data folder yet, only in-memory matches are returned.
        if (!Files.isDirectory(dataRoot)) {
            return records;
        }

        // A depth of 2 reaches the data folder, the world folders and the chunk files inside them.
        try (Stream<Path> paths = Files.walk(dataRoot, 2, FileVisitOption.FOLLOW_LINKS)) {
            paths.filter(path -> path.getFileName().toString().endsWith(".dat"))
                    .forEach(path -> {
                        ChunkKey key = parseChunkKey(path);
                        // Files whose names do not parse as a chunk, and chunks already scanned in
                        // memory, are skipped.
                        if (key == null || loadedKeys.contains(key)) {
                            return;
                        }
                        try {
                            ChunkData data = readChunkData(key);
                            // A chunk read during the search stays in memory afterwards, unless
                            // another thread put an entry there first.
                            chunks.putIfAbsent(key, data);
                            for (RemovedBlockRecord record : data.records.values()) {
                                if (predicate.test(record)) {
                                    records.add(record);
                                }
                            }
                        } catch (IOException exception) {
                            // A file that cannot be read is logged and skipped, and the search
                            // goes on with the other files.
                            auditLogger.log("storage-error", "collect " + path + ": " + exception.getMessage());
                        }
                    });
        } catch (IOException exception) {
            // If the folder walk fails, the matches gathered so far are still returned.
            auditLogger.log("storage-error", "walk data: " + exception.getMessage());
        }
        return records;
    }

    public int loadedChunkCount() {
        return chunks.size();
    }

    public int dirtyChunkCount() {
        // Counts only chunks in memory. Chunks that exist only on disk are not included in this or
        // in loadedRecordCount.
        int count = 0;
        for (ChunkData data : chunks.values()) {
            if (data.dirty) {
                count++;
            }
        }
        return count;
    }

    public long loadedRecordCount() {
        long count = 0;
        for (ChunkData data : chunks.values()) {
            count += data.records.size();
        }
        return count;
    }

    private void saveSnapshotAsync(ChunkSnapshot snapshot) {
        // Queuing on the single I/O thread keeps writes of the same chunk in order, so the newest
        // snapshot is written last.
        ioExecutor.execute(() -> {
            try {
                writeChunkSnapshot(snapshot);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to save DalveDor chunk data " + snapshot.key, exception);
                auditLogger.log("storage-error", "save " + snapshot.key + ": " + exception.getMessage());
                // The snapshot cleared the flag. A failed save sets it again, so the next
                // autosave retries the chunk.
                ChunkData live = chunks.get(snapshot.key);
                if (live != null) {
                    live.dirty = true;
                }
            }
        });
    }

    private ChunkData readChunkData(ChunkKey key) throws IOException {
        Path file = key.resolve(dataRoot);
        ChunkData data = new ChunkData(key);
        // A chunk with no file yet comes back empty and clean.
        if (!Files.exists(file)) {
            return data;
        }

        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            int magic = input.readInt();
            int version = input.readInt();
            // The header must match exactly. Any other marker or version fails the whole read, and
            // callers handle it like an I/O error.
            if (magic != MAGIC || version != VERSION) {
                throw new IOException("unsupported data format");
            }
            int count = input.readInt();
            for (int index = 0; index < count; index++) {
                // Each record is read field by field in the same order writeChunkSnapshot writes
                // it. Any change to one must be made in the other.
                int localX = input.readUnsignedByte();
                int y = input.readInt();
                int localZ = input.readUnsignedByte();
                String blockData = input.readUTF();
                String materialName = input.readUTF();
                long timestamp = input.readLong();
                String uuidValue = input.readUTF();
                String causeName = input.readUTF();
                String reason = input.readUTF();

                // A material name that no longer parses is loaded as AIR rather than failing the
                // chunk.
                Material material = MaterialUtil.parseMaterial(materialName).orElse(Material.AIR);
                // An empty string stands for no cause UUID, matching how the writer encodes null.
                UUID uuid = uuidValue.isBlank() ? null : UUID.fromString(uuidValue);
                // World coordinates come from the chunk coordinate times 16 plus the local offset.
                // For example, chunkX -2 and localX 5 give -32 + 5 = -27.
                int x = (key.chunkX() << 4) + localX;
                int z = (key.chunkZ() << 4) + localZ;
                RemovedBlockRecord record = new RemovedBlockRecord(
                        key.worldName(),
                        x,
                        y,
                        z,
                        blockData,
                        material,
                        timestamp,
                        uuid,
                        causeName.isBlank() ? null : causeName,
                        reason
                );
                data.records.put(record.localStorageKey(), record);
            }
        } catch (EOFException exception) {
            // A file that ends mid-record is reported as truncated, so the whole chunk fails to
            // load instead of loading partly.
            throw new IOException("truncated chunk data", exception);
        }
        // Data just read matches its file, so it starts clean.
        data.dirty = false;
        return data;
    }

    private void writeChunkSnapshot(ChunkSnapshot snapshot) throws IOException {
        Path file = snapshot.key.resolve(dataRoot);
        Files.createDirectories(file.getParent());
        // An empty chunk deletes its file and any leftover temp file instead of writing a file
        // with a zero count.
        if (snapshot.records.isEmpty()) {
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".tmp"));
            return;
        }

        // Data is written to a temp file and then moved over the real file, so a reader never sees
        // a half-written chunk file.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
            output.writeInt(MAGIC);
            output.writeInt(VERSION);
            output.writeInt(snapshot.records.size());
            // Each record is stored as: local x byte, y int, local z byte, then block data,
            // material name, timestamp, cause UUID, cause name and reason. The writeByte calls
            // keep only the low 8 bits, which the reader reads back as 0 to 255.
            for (RemovedBlockRecord record : snapshot.records) {
                output.writeByte(record.blockKey().localX());
                output.writeInt(record.y());
                output.writeByte(record.blockKey().localZ());
                output.writeUTF(record.blockData());
                output.writeUTF(record.material().name());
                output.writeLong(record.timestamp());
                // Null UUID, cause name and reason are written as empty strings. On read, UUID and
                // cause name turn back into null, but reason comes back as an empty string.
                output.writeUTF(record.causeUuid() == null ? "" : record.causeUuid().toString());
                output.writeUTF(record.causeName() == null ? "" : record.causeName());
                output.writeUTF(record.reason() == null ? "" : record.reason());
            }
        }
        try {
            // Tries an atomic replace first so the old file is swapped in one step.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            // If the file system refuses an atomic move, a plain replacing move is used instead.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private ChunkKey parseChunkKey(Path file) {
        Path parent = file.getParent();
        if (parent == null) {
            return null;
        }
        // The parent folder's name is taken as the world, and the file name as
        // "chunkX_chunkZ.dat". For example, world/3_-7.dat gives world, 3, -7.
        String world = parent.getFileName().toString();
        String name = file.getFileName().toString();
        if (!name.endsWith(".dat")) {
            return null;
        }
        String stem = name.substring(0, name.length() - 4);
        // Splitting at the first underscore still works with negative numbers, since "-3_4" splits
        // into "-3" and "4".
        int separator = stem.indexOf('_');
        if (separator < 0) {
            return null;
        }
        try {
            int chunkX = Integer.parseInt(stem.substring(0, separator));
            int chunkZ = Integer.parseInt(stem.substring(separator + 1));
            return new ChunkKey(world, chunkX, chunkZ);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Records are keyed by the block's local storage key. dirty is volatile because snapshots clear
     * it and the I/O thread sets it after a failed save, while other threads set and read it.
     */
    private static final class ChunkData {
        private final ChunkKey key;
        private final ConcurrentHashMap<String, RemovedBlockRecord> records = new ConcurrentHashMap<>();
        private volatile boolean dirty;

        private ChunkData(ChunkKey key) {
            this.key = key;
        }

        private ChunkSnapshot snapshot() {
            // Copies the current values so the write is unaffected by later changes. The flag is
            // cleared before the copy, so a change made after it marks the chunk dirty again.
            dirty = false;
            return new ChunkSnapshot(key, List.copyOf(records.values()));
        }
    }

    /**
     * Pairs a chunk key with its copied record list, handed from the caller's thread to the I/O
     * thread for writing.
     */
    private record ChunkSnapshot(ChunkKey key, List<RemovedBlockRecord> records) {
    }
}
