// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (not Paper): 36 storage slots, then
// 4 armor slots, then the off hand.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private static final int ARMOR_END = 40;

    public PlayerInventory() {
        super(ARMOR_END + 1, Component.text("Inventory"));
    }

    public ItemStack[] getStorageContents() {
        return range(0, STORAGE);
    }

    public void setStorageContents(ItemStack[] items) {
        setRange(0, STORAGE, items);
    }

    public ItemStack[] getArmorContents() {
        return range(STORAGE, ARMOR_END);
    }

    public void setArmorContents(ItemStack[] items) {
        setRange(STORAGE, ARMOR_END, items);
    }

    public ItemStack getItemInOffHand() {
        // An empty off hand gives null here, while Paper gives an AIR stack.
        return getItem(ARMOR_END);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(ARMOR_END, item);
    }
}
