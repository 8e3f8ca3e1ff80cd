// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;

/** Delivered afterwards, unless cancelled, as String.format(format, displayName, message) to each recipient. */
public class AsyncPlayerChatEvent {
    private final Player player;
    private final String message;
    private final Set<Player> recipients;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        this.player = player;
        this.message = message;
        this.recipients = recipients;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }

    public Set<Player> getRecipients() { return recipients; }

    public String getFormat() { return "<%1$s> %2$s"; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
