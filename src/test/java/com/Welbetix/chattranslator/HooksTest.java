/*
 * Loads the LuckPerms or Essentials plug-in alongside ChatTranslator and checks that translated
 * chat built from chat-format carries the prefix, suffix or nickname. The LuckPerms test also
 * checks that a language change rewrites the language nodes.
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** ChatTranslator with the stand-in LuckPerms and Essentials plug-ins loaded. */
class HooksTest extends ServerTestBase {
    @Test
    void luckPermsPrefixAndSuffixInTranslatedChatAndLanguageNodes() throws Exception {
        configure("chat-format", "%lp_prefix%%p%lp_suffix%: %m");
        start(false, "LuckPerms");
        assertTrue(server.log.contains("[INFO] [ChatTranslator] LuckPerms detected — prefix/suffix and permission-node sync enabled."));
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        steps("lp prefix Alice \"&c[Admin] \"", "lp suffix Alice &7*", "Alice: hello my friend", "Bob: the cat");
        Player bob = server.player("Bob");
        // Prefix &c[Admin], name Alice, suffix &7* and the French text fill the format, with each
        // & code turned into a § code.
        assertEquals("§c[Admin] Alice§7*: bonjour mon ami", await(bob, "Alice"));
        // Bob has neither a prefix nor a suffix, so both placeholders become empty.
        assertEquals("Bob: el gato", await(server.player("Alice"), "Bob"));

        steps("Bob: /translate", "click Bob 3");
        assertTrue(bob.hasPermission("chattranslator.languageselected.de"));
        assertFalse(bob.hasPermission("chattranslator.languageselected.fr"));
        // Leaving French removes its true node, which is logged as unset, and stores the node as
        // false.
        assertTrue(server.log.contains("[INFO] [LuckPerms] Bob: chattranslator.languageselected.fr unset"));
    }

    @Test
    void essentialsNicknameInTranslatedChat() throws Exception {
        configure("chat-format", "%p (%n): %m");
        start(false, "Essentials");
        assertTrue(server.log.contains("[INFO] [ChatTranslator] EssentialsX detected — nickname formatting enabled for translated messages."));
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        steps("Alice: /nick &6Stevie", "Alice: hello my friend", "Bob: the cat");
        // With a nickname, both %p and %n become §6Stevie; Bob has none, so both give his name.
        assertEquals("§6Stevie (§6Stevie): bonjour mon ami", await(server.player("Bob"), "Stevie"));
        assertEquals("Bob (Bob): el gato", await(server.player("Alice"), "Bob"));
    }
}
