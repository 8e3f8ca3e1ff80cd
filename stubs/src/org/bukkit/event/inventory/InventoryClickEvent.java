// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final Player whoClicked;
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    /** The raw slot counts the top inventory's slots first, then the player's own. */
    public InventoryClickEvent(Player whoClicked, InventoryView view, int rawSlot) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public InventoryView getView() { return view; }

    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    /** The slot within the clicked inventory. */
    public int getSlot() { return rawSlot < view.getTopInventory().getSize() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }

    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
