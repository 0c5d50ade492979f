// Stand-in for Paper's org.bukkit.event.Listener (not Paper).
package org.bukkit.event;

public interface Listener {
}
