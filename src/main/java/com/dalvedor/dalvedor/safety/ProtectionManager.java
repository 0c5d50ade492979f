/*
 * Decides which blocks the chaos mechanic must leave alone, and remembers where each player last
 * stood so they can be rescued from the void. isProtected applies the material rules first and
 * then tests every configured region by world name and block coordinates. isProtectedMaterial
 * combines the category toggles from the config. rememberIfSafe is called repeatedly to refresh
 * each player's entry and prune stale ones, and rescueIfNeeded reads those entries.
 */
package com.dalvedor.dalvedor.safety;

import com.dalvedor.dalvedor.config.PluginConfig;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class ProtectionManager {
    /**
     * Keyed by player UUID; entries older than the configured age are pruned on every successful
     * remember.
     */
    private final Map<UUID, RememberedLocation> lastSafeLocations = new ConcurrentHashMap<>();

    public boolean isProtected(Block block, Player cause, PluginConfig config) {
        Material material = block.getType();
        if (isProtectedMaterial(material, config)) {
            return true;
        }
        for (PluginConfig.ProtectedRegion region : config.protectedRegions().values()) {
            if (region.contains(block.getWorld().getName(), block.getX(), block.getY(), block.getZ())) {
                return true;
            }
        }
        return false;
    }

    public boolean isProtectedMaterial(Material material, PluginConfig config) {
        // Categories match on the lowercase enum name, so any material ending in _ore counts as
        // valuable and any name containing chest is a container.
        String name = material.name().toLowerCase(Locale.ROOT);
        PluginConfig.ProtectedBlocksSettings protectedBlocks = config.protectedBlocks();
        if (protectedBlocks.technicalBlocks() && isProtectedTarget(material)) {
            return true;
        }
        if (protectedBlocks.portals() && (material == Material.END_PORTAL || material == Material.END_GATEWAY || material == Material.NETHER_PORTAL)) {
            return true;
        }
        if (protectedBlocks.spawners() && material == Material.SPAWNER) {
            return true;
        }
        if (protectedBlocks.containers() && (name.contains("chest") || name.contains("shulker_box") || material == Material.BARREL)) {
            return true;
        }
        return protectedBlocks.valuableBlocks() && (name.endsWith("_ore") || name.contains("diamond") || name.contains("emerald") || name.contains("netherite") || name.contains("ancient_debris") || material == Material.BEACON);
    }

    /**
     * A fixed set of air, technical and portal blocks that does not depend on config; portals also
     * have their own toggle.
     */
    public boolean isProtectedTarget(Material material) {
        return switch (material) {
            case AIR, CAVE_AIR, VOID_AIR, BEDROCK, BARRIER, COMMAND_BLOCK, CHAIN_COMMAND_BLOCK,
                    REPEATING_COMMAND_BLOCK, STRUCTURE_BLOCK, STRUCTURE_VOID, JIGSAW,
                    END_PORTAL, END_GATEWAY, NETHER_PORTAL, LIGHT -> true;
            default -> false;
        };
    }

    public void rememberIfSafe(Player player, PluginConfig config) {
        // Spectators, airborne players and players standing over air are skipped, so only
        // positions with a block underfoot are stored.
        if (player.getGameMode() == GameMode.SPECTATOR || !player.isOnGround()) {
            return;
        }
        Location location = player.getLocation();
        Block below = location.clone().subtract(0.0D, 1.0D, 0.0D).getBlock();
        if (below.getType().isAir()) {
            return;
        }
        lastSafeLocations.put(player.getUniqueId(), new RememberedLocation(location.clone(), System.currentTimeMillis()));
        // Converts seconds to milliseconds, for example 30 becomes 30000; every player's entries
        // older than that are dropped, not just this player's.
        int maxAge = config.playerSafety().rememberLastSafeLocationSeconds() * 1000;
        lastSafeLocations.entrySet().removeIf(entry -> System.currentTimeMillis() - entry.getValue().timestamp > maxAge);
    }

    public void rescueIfNeeded(Player player, PluginConfig config) {
        if (!config.playerSafety().rescueFromVoid()) {
            return;
        }
        // Acts only at or below 8 blocks under the world minimum, for example Y -72 when the
        // minimum height is -64.
        if (player.getLocation().getY() > player.getWorld().getMinHeight() - 8) {
            return;
        }
        RememberedLocation remembered = lastSafeLocations.get(player.getUniqueId());
        // Falls back to world spawn when the player has no entry, for example after it was pruned.
        if (remembered != null) {
            player.teleport(remembered.location);
        } else {
            player.teleport(player.getWorld().getSpawnLocation());
        }
    }

    private record RememberedLocation(Location location, long timestamp) {
    }
}
