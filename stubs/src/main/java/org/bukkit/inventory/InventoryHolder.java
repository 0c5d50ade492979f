// Stand-in for Paper's org.bukkit.inventory.InventoryHolder (not Paper).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
