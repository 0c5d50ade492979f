/*
 * Reacts to player movement and inventory clicks. On each move the protection manager first
 * records the player's position if it counts as safe, then rescues the player if needed, both
 * using the config fetched for that event. Clicks in the block preview view are cancelled, so that
 * view cannot be edited.
 */
package com.dalvedor.dalvedor.listener;

import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.gui.BlockPreviewGui;
import com.dalvedor.dalvedor.safety.ProtectionManager;

import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public final class PlayerListener implements Listener {
    private final ProtectionManager protectionManager;
    private final Supplier<PluginConfig> configSupplier;

    public PlayerListener(ProtectionManager protectionManager, Supplier<PluginConfig> configSupplier) {
        this.protectionManager = protectionManager;
        this.configSupplier = configSupplier;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        PluginConfig config = configSupplier.get();
        protectionManager.rememberIfSafe(event.getPlayer(), config);
        protectionManager.rescueIfNeeded(event.getPlayer(), config);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Matching is by exact title only, so any other inventory view with the same title is
        // locked the same way.
        if (BlockPreviewGui.TITLE.equals(event.getView().title())) {
            event.setCancelled(true);
        }
    }
}
