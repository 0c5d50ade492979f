// Stand-in for Paper's org.bukkit.event.world.ChunkLoadEvent (not Paper).
package org.bukkit.event.world;

import org.bukkit.Chunk;

public final class ChunkLoadEvent extends ChunkEvent {
    public ChunkLoadEvent(Chunk chunk) {
        super(chunk);
    }
}
