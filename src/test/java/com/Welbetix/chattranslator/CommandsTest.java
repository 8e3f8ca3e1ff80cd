/*
 * Checks the /translate subcommands from the permission and sender side. A plain player is
 * compared with an op, and the service is shown, changed and written to config.yml. The console
 * may run reload but is refused a player-only command.
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTestBase {
    @Test
    void subcommandsNeedTheirPermissions() throws Exception {
        start(false);
        steps("join Alice", "Alice: /translate clearcache", "Alice: /translate reload", "Alice: /translate service libre");
        Player alice = server.player("Alice");
        // Two of Alice's three commands end in the refusal, and the help she also gets must not
        // list reload.
        assertEquals(2, alice.messages.stream().filter(m -> m.endsWith("§cYou don't have permission to use this!")).count());
        await(alice, "§6ChatTranslator Commands:");
        assertTrue(alice.messages.stream().noneMatch(m -> m.contains("/translate reload")));
        steps("join Root op", "Root: /translate help", "Root: /translate clearcache");
        await(server.player("Root"), "/translate reload - ");
        await(server.player("Root"), "Translation cache cleared.");
    }

    @Test
    void serviceIsShownChangedAndSaved() throws Exception {
        start(false);
        // deepl is rejected, and the reply lists the accepted services.
        steps("join Root op", "Root: /translate service", "Root: /translate service deepl", "Root: /translate service ollama");
        Player root = server.player("Root");
        await(root, "Current service: §flibre");
        await(root, "- ollama (Requires local Ollama installation)");
        await(root, "§cInvalid service. Use 'google', 'libre', or 'ollama'");
        await(root, "Translation service changed to §eollama");
        // Reading config.yml back from disk shows the change was saved, not only held in memory.
        assertEquals("ollama", FileConfiguration.load(dataFile("config.yml")).getString("translation-service", null));
    }

    @Test
    void consoleMayReloadButNotUsePlayerCommands() throws Exception {
        start(false);
        // Written after start, this setting takes effect only through the console reload, which
        // Alice's status then confirms.
        configure("translation-service", "ollama");
        steps("translate status", "translate reload", "join Alice", "Alice: /translate status");
        assertTrue(server.log.contains("[Console] §8[§bTranslator§8] §cThis command can only be executed by players!"));
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Configuration reloaded by CONSOLE"));
        await(server.player("Alice"), "Service: §follama");
    }
}
