// Stand-in for Paper's org.bukkit.event.player.PlayerMoveEvent (not Paper).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Not cancellable and holds no from or to location, unlike Paper's event.
 */
public final class PlayerMoveEvent extends Event {
    private final Player player;

    public PlayerMoveEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
