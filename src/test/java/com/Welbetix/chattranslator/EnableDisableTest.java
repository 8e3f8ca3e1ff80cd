/*
 * Starts the server in Bukkit mode and checks the enable log lines, the LibreTranslate check, the
 * languages.db file, a new player's unset language and the disable log on stop.
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnableDisableTest extends ServerTestBase {
    @Test
    void enablesFromPluginYmlAndDisables() throws Exception {
        start(false);
        assertTrue(server.log.contains("[INFO] [ChatTranslator] ChatTranslator has been enabled!"), server.log::toString);
        assertTrue(server.log.contains("[INFO] [ChatTranslator] LibreTranslate connection test successful!"));
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Scheduler mode: Bukkit/Paper/Spigot"));
        assertTrue(dataFile("languages.db").isFile());
        steps("join Alice", "Alice: /translate status");
        // Alice has not picked a language, so status shows Not set.
        await(server.player("Alice"), "Language: §fNot set");
        server.stop();
        assertTrue(server.log.contains("[INFO] [ChatTranslator] ChatTranslator has been disabled!"));
    }
}
