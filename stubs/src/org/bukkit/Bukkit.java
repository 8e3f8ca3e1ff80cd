// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit;

import java.util.UUID;
import org.bukkit.inventory.Inventory;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    private static BukkitScheduler scheduler;

    /** Called by the stand-in server when it starts. */
    public static void setServer(Server newServer, BukkitScheduler newScheduler) {
        server = newServer;
        scheduler = newScheduler;
    }

    public static Server getServer() { return server; }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static Inventory createInventory(Object owner, int size, String title) { return new Inventory(size, title); }

    public static PlayerProfile createPlayerProfile(UUID uuid) { return new PlayerProfile(uuid); }
}
