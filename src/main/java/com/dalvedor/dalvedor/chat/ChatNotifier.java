/*
 * Builds and sends the plugin's chat messages about target changes and block removals, each
 * carrying a clickable block name and a button that runs the /dalvedor show command for that
 * material. Removal announcements are limited per player by a cooldown kept in a concurrent map
 * keyed by player UUID.
 */
package com.dalvedor.dalvedor.chat;

import com.dalvedor.dalvedor.block.MaterialUtil;
import com.dalvedor.dalvedor.config.PluginConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class ChatNotifier {
    /**
     * Last announced removal time in milliseconds per player; entries are overwritten, not
     * removed.
     */
    private final Map<UUID, Long> removalCooldowns = new ConcurrentHashMap<>();

    public void broadcastTargetChange(Material material, PluginConfig config) {
        if (!config.messages().enabled() || !config.messages().broadcastTargetChange()) {
            return;
        }
        Bukkit.broadcast(prefix()
                .append(Component.text("Novo bloco amaldicoado: ", NamedTextColor.WHITE))
                .append(blockComponent(material))
                .append(Component.space())
                .append(viewButton(material)));
    }

    public void announceRemoval(Player player, Material material, int amount, PluginConfig config) {
        if (!config.messages().enabled()
                || !config.messages().broadcastRemovals()
                || amount < config.messages().minRemovedToAnnounce()) {
            return;
        }
        // With a 10 second cooldown, a player announced at 1000 ms stays silent at 8000 ms because
        // 7000 is below 10000, and is announced again from 11000 ms.
        long now = System.currentTimeMillis();
        long cooldownMillis = config.messages().cooldownSeconds() * 1000L;
        // A null player skips the cooldown entirely and always leads to a server-wide broadcast.
        if (player != null) {
            Long last = removalCooldowns.get(player.getUniqueId());
            if (last != null && now - last < cooldownMillis) {
                return;
            }
            // The timestamp is stored before sending, whether the message then goes to the player
            // alone or to everyone.
            removalCooldowns.put(player.getUniqueId(), now);
        }
        Component message = prefix()
                .append(Component.text(amount + " blocos ", NamedTextColor.WHITE))
                .append(blockComponent(material))
                .append(Component.text(" foram removidos", NamedTextColor.WHITE))
                .append(Component.text(player == null ? "." : " perto de " + player.getName() + ".", NamedTextColor.WHITE))
                .append(Component.space())
                .append(viewButton(material));
        // onlyNearbyPlayer sends to that player alone; without a player it falls back to
        // broadcasting.
        if (config.messages().onlyNearbyPlayer() && player != null) {
            player.sendMessage(message);
        } else {
            Bukkit.broadcast(message);
        }
    }

    /**
     * Hover shows the key and enum name, and clicking runs the same show command as viewButton.
     */
    public Component blockComponent(Material material) {
        String key = MaterialUtil.key(material);
        return Component.text(MaterialUtil.pretty(material), NamedTextColor.AQUA)
                .hoverEvent(HoverEvent.showText(Component.text("ID: " + key + "\nMaterial: " + material.name() + "\nClique para ver na tela", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/dalvedor show " + key));
    }

    public Component viewButton(Material material) {
        return Component.text("[Ver bloco]", NamedTextColor.GREEN)
                .hoverEvent(HoverEvent.showText(Component.text("Clique para ver na tela", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/dalvedor show " + MaterialUtil.key(material)));
    }

    public static Component prefix() {
        return Component.text("[DalveDor] ", NamedTextColor.DARK_RED);
    }
}
