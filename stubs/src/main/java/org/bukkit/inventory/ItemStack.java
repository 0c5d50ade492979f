// Stand-in for Paper's org.bukkit.inventory.ItemStack (not Paper): type, amount, and a meta whose
// name and lore are kept in YAML as plain text.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack implements Cloneable, ConfigurationSerializable {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public ItemMeta getItemMeta() {
        // Gives an empty meta even for AIR, where Paper gives null.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null && meta.displayName() != null) {
            // Name and lore are flattened to plain text, so colours and styles are lost across a
            // save and load. Paper writes the whole meta.
            map.put("display-name", plain(meta.displayName()));
        }
        if (meta != null && meta.lore() != null) {
            map.put("lore", meta.lore().stream().map(ItemStack::plain).toList());
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(map.get("type").toString()),
                map.get("amount") instanceof Number number ? number.intValue() : 1);
        if (map.containsKey("display-name") || map.containsKey("lore")) {
            ItemMeta itemMeta = new ItemMeta();
            if (map.get("display-name") != null) {
                itemMeta.displayName(Component.text(map.get("display-name").toString()));
            }
            if (map.get("lore") instanceof List<?> lines) {
                itemMeta.lore(lines.stream().map(line -> Component.text(String.valueOf(line))).toList());
            }
            item.setItemMeta(itemMeta);
        }
        return item;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String toString() {
        Map<String, Object> map = serialize();
        map.remove("type");
        map.remove("amount");
        return type + " x" + amount + (map.isEmpty() ? "" : " " + map);
    }
}
