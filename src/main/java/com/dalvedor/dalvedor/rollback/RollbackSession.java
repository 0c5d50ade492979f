/*
 * Restores a fixed list of removed blocks across server ticks, newest removal first. Start
 * schedules tick to run every tick. Each tick pulls up to perTick records, places their saved
 * block data where the spot is air, and counts each record as restored or skipped, reporting
 * progress every 100 ticks. Finish stops the timer, asks the store to save changed data, logs the
 * totals and runs the callback given to start. Finish runs once the queue empties, or on the first
 * tick after cancel.
 */
package com.dalvedor.dalvedor.rollback;

import com.dalvedor.dalvedor.audit.AuditLogger;
import com.dalvedor.dalvedor.storage.RemovedBlockRecord;
import com.dalvedor.dalvedor.storage.RemovedBlockStore;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class RollbackSession {
    private final Plugin plugin;
    private final RemovedBlockStore store;
    private final AuditLogger auditLogger;
    private final CommandSender sender;
    private final String description;
    private final Queue<RemovedBlockRecord> queue;
    private final int total;
    private final int perTick;
    /**
     * Cancel only sets this flag; the scheduled tick notices it and calls finish.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private BukkitTask task;
    private int restored;
    private int skipped;
    private int ticks;

    public RollbackSession(
            Plugin plugin,
            RemovedBlockStore store,
            AuditLogger auditLogger,
            CommandSender sender,
            String description,
            List<RemovedBlockRecord> records,
            int perTick
    ) {
        this.plugin = plugin;
        this.store = store;
        this.auditLogger = auditLogger;
        this.sender = sender;
        this.description = description;
        // Sorted newest first. When several records share a position, the newest is placed first,
        // and the older ones then find a non-air block and are skipped.
        this.queue = new ArrayDeque<>(records.stream()
                .sorted(Comparator.comparingLong(RemovedBlockRecord::timestamp).reversed())
                .toList());
        this.total = records.size();
        this.perTick = perTick;
    }

    public void start(Runnable onComplete) {
        auditLogger.log("rollback-start", sender.getName() + " started " + description + " with " + total + " blocks");
        sender.sendMessage("DalveDor: rollback iniciado (" + total + " blocos).");
        // First run after a one-tick delay, then once per tick until finish cancels the task.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(onComplete), 1L, 1L);
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isRunning() {
        // False before start, once the task is cancelled, and right after cancel even before the
        // next tick has run finish.
        return task != null && !task.isCancelled() && !cancelled.get();
    }

    private void tick(Runnable onComplete) {
        if (cancelled.get()) {
            finish("cancelado", onComplete);
            return;
        }

        ticks++;
        // Example: perTick 50 and 120 records are processed as 50, 50 and 20, and finish runs on
        // the third tick.
        for (int processedThisTick = 0; processedThisTick < perTick && !queue.isEmpty(); processedThisTick++) {
            RemovedBlockRecord record = queue.poll();
            if (record != null && restore(record)) {
                restored++;
            } else {
                skipped++;
            }
        }

        // At 20 ticks per second this reports about every five seconds.
        if (ticks % 100 == 0) {
            sender.sendMessage("DalveDor: rollback " + (restored + skipped) + "/" + total
                    + " processados, " + restored + " restaurados.");
        }

        if (queue.isEmpty()) {
            finish("concluido", onComplete);
        }
    }

    private boolean restore(RemovedBlockRecord record) {
        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            return false;
        }

        // An arithmetic shift gives the chunk coordinate, flooring negatives: x 33 is chunk 2 and
        // x -1 is chunk -1.
        int chunkX = record.x() >> 4;
        int chunkZ = record.z() >> 4;
        // Passing false means a chunk that does not exist yet is not generated; the record is
        // skipped instead.
        if (!world.isChunkLoaded(chunkX, chunkZ) && !world.loadChunk(chunkX, chunkZ, false)) {
            return false;
        }

        Block block = world.getBlockAt(record.x(), record.y(), record.z());
        // An occupied spot is never overwritten; the record is still marked restored and counted
        // as skipped.
        if (!block.getType().isAir()) {
            store.markRestored(record);
            return false;
        }

        try {
            BlockData data = Bukkit.createBlockData(record.blockData());
            block.setBlockData(data, false);
        } catch (IllegalArgumentException exception) {
            Material fallback = record.material() == null ? Material.STONE : record.material();
            block.setBlockData(fallback.createBlockData(), false);
        }

        store.markRestored(record);
        return true;
    }

    private void finish(String state, Runnable onComplete) {
        if (task != null) {
            task.cancel();
        }
        // Saving happens on every finish, including cancel, so marks made before a cancel are
        // stored too.
        store.saveDirtyAsync();
        auditLogger.log("rollback-" + state, description + ": restored=" + restored + ", skipped=" + skipped);
        sender.sendMessage("DalveDor: rollback " + state + ". Restaurados: " + restored + ", ignorados: " + skipped + ".");
        onComplete.run();
    }
}
