// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    public String getTitle() { return title; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /** Puts the item in the first empty slot, if there is one. */
    public void addItem(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
    }

    /** The title, then each item with the slots that hold it. */
    @Override
    public String toString() {
        Map<ItemStack, List<Integer>> slots = new LinkedHashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) slots.computeIfAbsent(items[i], k -> new ArrayList<>()).add(i);
        }
        StringBuilder text = new StringBuilder("\"" + title + "\" (" + items.length + " slots)");
        slots.forEach((item, at) -> text.append("\n  ").append(at.size() > 1 ? at.size() + " slots" : "slot " + at.get(0))
                .append(": ").append(item));
        return text.toString();
    }
}
