// Stand-in for Paper's org.bukkit.inventory.Inventory (not Paper): a fixed row of slots.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    /**
     * Paper's Inventory has no title of its own; here it is kept for the view.
     */
    public Component title() {
        return title;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    /**
     * Slots past the given array are emptied; entries past the inventory's size are ignored.
     */
    public void setContents(ItemStack[] items) {
        // Paper throws IllegalArgumentException for a longer array; here the excess is dropped.
        for (int index = 0; index < slots.length; index++) {
            slots[index] = index < items.length ? items[index] : null;
        }
    }

    protected ItemStack[] range(int from, int to) {
        return Arrays.copyOfRange(slots, from, to);
    }

    protected void setRange(int from, int to, ItemStack[] items) {
        for (int index = from; index < to; index++) {
            slots[index] = index - from < items.length ? items[index - from] : null;
        }
    }
}
