// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (not Paper).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Carries only the view: no clicked slot, item, click type or player, unlike Paper's event.
 */
public final class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
