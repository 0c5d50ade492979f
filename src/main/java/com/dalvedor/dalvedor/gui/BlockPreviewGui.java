/*
 * Shows a material to one player through up to four independent channels, each switched by the
 * display settings: a title with the readable name above the key, an action bar with the key, a
 * pling sound, and a one-row inventory with the item in the centre slot. The public TITLE constant
 * names that inventory.
 */
package com.dalvedor.dalvedor.gui;

import com.dalvedor.dalvedor.block.MaterialUtil;
import com.dalvedor.dalvedor.config.PluginConfig;

import java.time.Duration;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class BlockPreviewGui {
    public static final Component TITLE = Component.text("DalveDor");

    public void show(Player player, Material material, PluginConfig config) {
        String key = MaterialUtil.key(material);
        String pretty = MaterialUtil.pretty(material);
        if (config.display().showTitle()) {
            // Timings are a 250 ms fade-in, a 2 s stay and a 500 ms fade-out.
            player.showTitle(Title.title(
                    Component.text(pretty, NamedTextColor.AQUA),
                    Component.text(key, NamedTextColor.GRAY),
                    Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(500))));
        }
        if (config.display().showActionbar()) {
            player.sendActionBar(Component.text(key, NamedTextColor.YELLOW));
        }
        if (config.display().playSound()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7F, 1.2F);
        }
        // The isItem check keeps materials that cannot exist as an ItemStack out of the inventory,
        // while the other channels still run for them.
        if (config.display().openPreviewGui() && material.isItem()) {
            // A null holder and size 9 give a single row, so slot 4 below is the middle of slots 0
            // to 8.
            Inventory inventory = Bukkit.createInventory(null, 9, TITLE);
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            // getItemMeta can return null, and then the item keeps its default name and no lore.
            if (meta != null) {
                meta.displayName(Component.text(pretty, NamedTextColor.AQUA));
                meta.lore(List.of(Component.text(key, NamedTextColor.GRAY)));
                item.setItemMeta(meta);
            }
            inventory.setItem(4, item);
            player.openInventory(inventory);
        }
    }
}
