// Stand-in for the EssentialsX plug-in, which no registry serves: only what EssentialsHook calls,
// and /nick, with which a player sets or clears (/nick off) the nickname that the hook reads.
package com.earth2me.essentials;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public User getUser(Player player) { return users.computeIfAbsent(player.getUniqueId(), uuid -> new User()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length != 1) return false;
        getUser(player).nickname = args[0].equals("off") ? null : args[0];
        player.sendMessage(args[0].equals("off") ? "Nickname removed." : "Your nickname is now " + args[0]);
        return true;
    }
}
