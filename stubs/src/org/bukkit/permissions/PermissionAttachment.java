// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Plugin plugin;
    private final Player player;

    public PermissionAttachment(Plugin plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public Plugin getPlugin() { return plugin; }

    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    public void unsetPermission(String name) { permissions.remove(name); }

    public Map<String, Boolean> getPermissions() { return permissions; }

    /** Takes this attachment off its player; false when it was already removed. */
    public boolean remove() { return player.removeAttachment(this); }
}
