// Stand-in for Paper's org.bukkit.OfflinePlayer (not Paper).
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
