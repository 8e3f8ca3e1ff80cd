// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    public void unsetPermission(String name) { permissions.remove(name); }

    public Map<String, Boolean> getPermissions() { return permissions; }
}
