// Stand-in for Paper's org.bukkit.inventory.InventoryView (not Paper).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Only a top inventory: no bottom inventory or player, unlike Paper.
 */
public final class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Component title() {
        return top.title();
    }
}
