// Stand-in for Paper's org.bukkit.GameMode (not Paper).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
