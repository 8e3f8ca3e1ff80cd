// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
