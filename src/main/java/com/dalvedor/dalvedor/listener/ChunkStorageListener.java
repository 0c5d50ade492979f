/*
 * Hands chunk lifecycle events to the removed-block store, keyed by chunk. Each chunk load asks
 * the store to load that chunk's records. On unload the chunk is saved and unloaded only when the
 * storage setting allows it.
 */
package com.dalvedor.dalvedor.listener;

import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.storage.ChunkKey;
import com.dalvedor.dalvedor.storage.RemovedBlockStore;

import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public final class ChunkStorageListener implements Listener {
    private final RemovedBlockStore store;
    private final Supplier<PluginConfig> configSupplier;

    public ChunkStorageListener(RemovedBlockStore store, Supplier<PluginConfig> configSupplier) {
        this.store = store;
        this.configSupplier = configSupplier;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        store.loadChunkAsync(ChunkKey.from(event.getChunk()));
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // The config comes from the supplier on every unload rather than being held, so the
        // setting checked is whatever the supplier returns at that moment.
        if (configSupplier.get().storage().saveOnChunkUnload()) {
            store.saveAndUnload(ChunkKey.from(event.getChunk()));
        }
    }
}
