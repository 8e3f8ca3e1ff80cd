/*
 * Runs chat through a live server with ChatTranslator and checks what each player receives. Each
 * test writes or keeps the config, starts the server and joins players who pick a language in the
 * selector. It then runs chat and commands as scripted steps and polls each player's messages. The
 * cache test also reads the request counter of the translation endpoint that all tests share.
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

class ChatTest extends ServerTestBase {
    private static final String ORIGINAL = "<Alice> &ahello my friend";

    @Test
    void chatReachesOtherLanguagesTranslatedAndTheRestAsItWas() throws Exception {
        start(false);
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        joinWithLanguage("Carol", 1);
        joinWithLanguage("Eve", 3);
        // Alice and Carol have Spanish, Bob French and Eve German; Dan picks nothing and Eve turns
        // translation off, so only Bob should get a translated copy.
        steps("join Dan", "Eve: /translate toggle", "Alice: &ahello my friend");
        // await returns the first line holding "<Alice>", so Bob's first line from Alice must be
        // the translated one.
        assertEquals("<Alice> &abonjour mon ami", await(server.player("Bob"), "<Alice>"));
        assertFalse(server.player("Bob").messages.contains(ORIGINAL));
        for (String name : List.of("Alice", "Carol", "Dan", "Eve")) await(server.player(name), ORIGINAL);
    }

    @Test
    void aMessageCancelledByAnEarlierListenerReachesNoOne() throws Exception {
        start(false);
        server.getPluginManager().registerEvents(new Mute(), null);
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        steps("Alice: muted hello my friend", "Alice: hello my friend");
        Player bob = server.player("Bob");
        await(bob, "<Alice> bonjour mon ami");
        // The wait gives a late copy of the muted message time to arrive before the check.
        Thread.sleep(500);
        assertTrue(bob.messages.stream().noneMatch(m -> m.contains("muted")));
    }

    /** Cancels messages that start with "muted", as a mute would, before ChatTranslator sees them. */
    public static class Mute implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncPlayerChatEvent event) {
            if (event.getMessage().startsWith("muted")) event.setCancelled(true);
        }
    }

    @Test
    void translateTestShowsTheTranslationOrAsksForALanguage() throws Exception {
        start(false);
        joinWithLanguage("Bob", 3);
        // Bob has German and Dan has no language, so the same command gives one a translation and
        // the other a prompt.
        steps("join Dan", "Bob: /translate test good morning", "Dan: /translate test good morning");
        await(server.player("Bob"), "§fgood morning§7 → §agut morgen§7 (German)");
        await(server.player("Dan"), "You haven't selected a language yet!");
    }

    @Test
    void ollamaTranslatesChatAndTestsWhenChosen() throws Exception {
        // configure comes before start, which writes the defaults only when config.yml is missing.
        configure("translation-service", "ollama");
        start(false);
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Active translation service: ollama"));
        joinWithLanguage("Alice", 0);
        // Root takes French. testollama alone answers in Spanish, with only a code it answers in
        // that language, and with a code and text it translates that text.
        steps("join Root op", "Root: /translate", "click Root 2", "Alice: hello my friend",
            "Root: /translate testollama", "Root: /translate testollama de", "Root: /translate testollama fr the cat");
        Player root = server.player("Root");
        await(root, "<Alice> bonjour mon ami");
        await(root, "Translated text: §fHola, mundo!");
        await(root, "Translated text: §fHallo, welt!");
        await(root, "Translated text: §fle chat");
    }

    @Test
    void ollamaFallsBackToLibreWhenUnreachableAndReportsAMissingModel() throws Exception {
        configure("translation-service", "ollama", "ollama-url", "http://127.0.0.1:9/api/generate");
        start(false);
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Active translation service: libre"));
        // configure rebuilds config.yml from the defaults, so the Ollama URL points at the local
        // endpoint again and the service setting is reset; Root must choose ollama again after the
        // reload.
        configure("ollama-model", "mistral");
        steps("translate reload", "join Root op", "Root: /translate service ollama", "Root: /translate testollama");
        await(server.player("Root"), "Failed to connect to Ollama at");
        assertTrue(server.log.contains("[WARNING] [ChatTranslator] Model 'mistral' may not be available. Status code: 404"));
    }

    @Test
    void chatRules() throws Exception {
        configure("blacklist-words", List.of("darn"), "no-translate-words", List.of("gg"));
        start(false);
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        joinWithLanguage("Ida", 4);
        // After the blocked line, gg and hello reach Bob as sent, and once Ida has notranslate she
        // gets the house untranslated.
        steps("Alice: that darn cat", "Alice: gg my friend", "Alice: hello", "perm Ida chattranslator.notranslate",
            "Alice: the house");
        await(server.player("Alice"), "Your message contains a blocked word.");
        Player bob = server.player("Bob");
        await(bob, "<Alice> gg my friend");
        await(bob, "<Alice> hello");
        await(bob, "<Alice> le maison");
        assertTrue(bob.messages.stream().noneMatch(m -> m.contains("darn") || m.contains("cat")));
        await(server.player("Ida"), "<Alice> the house");

        // With chattranslator.bypass, Alice's message reaches Bob untranslated; once it is
        // revoked, translation resumes.
        steps("perm Ida chattranslator.notranslate false", "perm Alice chattranslator.bypass", "Alice: my house",
            "perm Alice chattranslator.bypass false", "Alice: good morning");
        await(bob, "<Alice> my house");
        await(bob, "<Alice> bon matin");
        // The stand-in knows no Italian and answers an error: Ida gets the original text.
        await(server.player("Ida"), "<Alice> good morning");
    }

    @Test
    void translationsAreCachedUntilCleared() throws Exception {
        start(false);
        joinWithLanguage("Alice", 1);
        joinWithLanguage("Bob", 2);
        steps("join Root op", "Root: /translate", "click Root 3", "Alice: thanks my friend");
        await(server.player("Root"), "danke mein freund");
        // The counter is read only after Root's German copy has arrived.
        int asked = translator.requests.get();
        steps("Alice: thanks my friend", "sleep 300");
        // The repeat must add no request: both the French and the German copies come from the
        // cache.
        assertEquals(asked, translator.requests.get());
        steps("Root: /translate clearcache", "Alice: thanks my friend", "sleep 300");
        // Two requests after clearcache: one for Bob's French and one for Root's German.
        assertEquals(asked + 2, translator.requests.get());
    }
}
