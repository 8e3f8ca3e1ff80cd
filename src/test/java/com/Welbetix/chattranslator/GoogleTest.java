/*
 * Checks chat translated through Google's client for several languages, and the fallback to
 * LibreTranslate when no API key is set.
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Google's real client, reaching the stand-in endpoint through the hosts file and trust store that pom.xml sets. */
class GoogleTest extends ServerTestBase {
    @BeforeAll
    static void serveGoogle() throws Exception {
        translator.serveGoogle(new File("target/google.p12"));
    }

    @Test
    void chatIsTranslatedThroughTheGoogleClientWithEntitiesDecoded() throws Exception {
        configure("translation-service", "google", "google-api-key", "test-key");
        start(false);
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Successfully connected to Google Translate API!"));
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        joinWithLanguage("Ida", 4);
        steps("Alice: hello, it's my cat & \"dog\"");
        // The ampersand, apostrophe and quotes in the reply arrive as plain characters.
        assertEquals("<Alice> bonjour, it's mon chat & \"dog\"", await(server.player("Bob"), "<Alice>"));
        // Ida's Italian copy is the original line.
        await(server.player("Ida"), "<Alice> hello, it's my cat & \"dog\"");
    }

    @Test
    void withoutAKeyLibreTranslateIsUsed() throws Exception {
        configure("translation-service", "google");
        start(false);
        assertTrue(server.log.contains("[WARNING] [ChatTranslator] Google API key not set. Falling back to LibreTranslate..."));
        joinWithLanguage("Bob", 2);
        // Without a key, status shows libre, and libre answers the test command.
        steps("Bob: /translate test my house", "Bob: /translate status");
        await(server.player("Bob"), "→ §amon maison");
        await(server.player("Bob"), "Service: §flibre");
    }
}
