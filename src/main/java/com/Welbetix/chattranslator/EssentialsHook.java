package com.Welbetix.chattranslator;

import com.earth2me.essentials.Essentials;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads nicknames from EssentialsX. Created only when the Essentials plug-in is present.
 */
public class EssentialsHook {
    private final Essentials essentials;

    public EssentialsHook(Plugin plugin) {
        essentials = (Essentials) plugin.getServer().getPluginManager().getPlugin("Essentials");
    }

    /** The nickname with its raw colour codes, or null when the player has none. */
    public String getFormattedName(Player player) {
        return essentials.getUser(player).getNickname();
    }

    /** The nickname with its colour codes applied, or null when the player has none. */
    public String getNickname(Player player) {
        String nickname = getFormattedName(player);
        return nickname == null ? null : ChatColor.translateAlternateColorCodes('&', nickname);
    }
}
