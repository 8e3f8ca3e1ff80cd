/*
 * Runs the server in Folia mode and checks that language choice, translated chat and the test
 * command still work, with no log line containing "[Folia]".
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FoliaTest extends ServerTestBase {
    @Test
    void schedulesThroughFoliasSchedulersInFoliaMode() throws Exception {
        start(true);
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Scheduler mode: Folia (RegionizedServer)"));
        steps("join Alice");
        // The selector opens by itself on join, with no command.
        awaitGui(server.player("Alice"));
        steps("click Alice 1");
        joinWithLanguage("Bob", 2);
        steps("Alice: hello my friend", "Bob: /translate test good morning");
        await(server.player("Bob"), "<Alice> bonjour mon ami");
        await(server.player("Bob"), "→ §abon matin");
        assertTrue(server.log.stream().noneMatch(line -> line.contains("[Folia]")), server.log::toString);
    }
}
