package com.Welbetix.chattranslator;

import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads prefixes and suffixes from LuckPerms and stores the language nodes through it. Created only
 * when the LuckPerms plug-in is present, which registers the API instance that this hook reaches.
 */
public class LuckPermsHook {
    private final LuckPerms luckPerms;

    public LuckPermsHook(Plugin plugin) {
        luckPerms = LuckPermsProvider.get();
    }

    /** The player's prefix with its raw colour codes, or "" when there is none. */
    public String getPrefix(Player player) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        String prefix = user == null ? null : user.getCachedData().getMetaData().getPrefix();
        return prefix == null ? "" : prefix;
    }

    public String getSuffix(Player player) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        String suffix = user == null ? null : user.getCachedData().getMetaData().getSuffix();
        return suffix == null ? "" : suffix;
    }

    /**
     * Sets chattranslator.languageselected.&lt;code&gt; for each code: true for the selected one,
     * false for the others, replacing the node's earlier value, and saves the user.
     */
    public void syncLanguagePermissions(Player player, String selectedCode, List<String> codes) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return;
        for (String code : codes) {
            String key = "chattranslator.languageselected." + code;
            boolean selected = code.equals(selectedCode);
            user.data().remove(Node.builder(key).value(!selected).build());
            user.data().add(Node.builder(key).value(selected).build());
        }
        luckPerms.getUserManager().saveUser(user);
    }
}
