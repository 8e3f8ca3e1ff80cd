// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** A player of the stand-in server: what it receives is printed and kept in messages. */
public class Player implements HumanEntity, CommandSender {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Map<String, String> permissionDefaults;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private volatile InventoryView openView;
    private final Inventory inventory = new Inventory(36, "Inventory");

    /** permissionDefaults maps each permission declared in a plugin.yml to its default. */
    public Player(String name, boolean op, Map<String, String> permissionDefaults) {
        this.name = name;
        this.op = op;
        this.permissionDefaults = permissionDefaults;
        // The UUID an offline-mode server gives this name, so it stays the same across restarts.
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }

    @Override
    public String getName() { return name; }

    public String getDisplayName() { return name; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    /** The newest attachment that sets the node decides, then the declared default (op when undeclared). */
    @Override
    public boolean hasPermission(String node) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(node);
            if (value != null) return value;
        }
        String def = permissionDefaults.getOrDefault(node, "op");
        return def.equals("true") || (def.equals("op") && op) || (def.equals("not op") && !op);
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    public boolean removeAttachment(PermissionAttachment attachment) { return attachments.remove(attachment); }

    /** One entry for each attachment, which is all that callers read. */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new HashSet<>();
        for (PermissionAttachment attachment : attachments) infos.add(new PermissionAttachmentInfo(attachment));
        return infos;
    }

    public PermissionAttachment addAttachment(Plugin plugin, String node, boolean value) {
        PermissionAttachment attachment = addAttachment(plugin);
        attachment.setPermission(node, value);
        return attachment;
    }

    public boolean isOnline() { return online; }

    public void quit() { online = false; }

    /** The player's own 36 slots, the bottom of every inventory they open. */
    public Inventory getInventory() { return inventory; }

    public InventoryView getOpenView() { return openView; }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory, this.inventory);
        System.out.println("[" + name + "] opened " + inventory);
        return openView;
    }

    public void closeInventory() {
        openView = null;
        System.out.println("[" + name + "] closed the inventory");
    }

    /** Folia's scheduler for this player's entity. */
    public EntityScheduler getScheduler() { return new EntityScheduler(this); }
}
