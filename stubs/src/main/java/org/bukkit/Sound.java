// Stand-in for Paper's org.bukkit.Sound (not Paper): only the sound DalveDor plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING
}
