// Stand-in for Paper's org.bukkit.event.world.ChunkUnloadEvent (not Paper).
package org.bukkit.event.world;

import org.bukkit.Chunk;

public final class ChunkUnloadEvent extends ChunkEvent {
    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
