package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Path;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.TranslationStandIn;

/** Starts the stand-in server in a fresh folder with ChatTranslator loaded from its plugin.yml. */
abstract class ServerTestBase {
    static TranslationStandIn translator;
    @TempDir
    Path folder;
    StandInServer server;

    @BeforeAll
    static void startTranslator() throws Exception {
        if (translator == null) translator = new TranslationStandIn(0);
    }

    /** Writes the default config.yml, pointed at the translation stand-in, with these path and value pairs set. */
    void configure(Object... settings) throws Exception {
        FileConfiguration config = FileConfiguration.load(new File("src/main/resources/config.yml"));
        String url = "http://127.0.0.1:" + translator.getPort();
        config.set("libre-translate-url", url);
        config.set("ollama-url", url + "/api/generate");
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        dataFile("").mkdirs();
        config.save(dataFile("config.yml"));
    }

    /** Starts the server with the stand-in plug-ins named, then ChatTranslator; configure() comes first. */
    StandInServer start(boolean folia, String... standInPlugins) throws Exception {
        if (!dataFile("config.yml").exists()) configure();
        server = new StandInServer(folder.toFile(), folia);
        for (String plugin : standInPlugins) server.load(Path.of("stubs/plugins", plugin));
        server.load(Path.of("target/classes"));
        server.start();
        return server;
    }

    void restart() throws Exception {
        server.stop();
        start(false);
    }

    File dataFile(String name) { return folder.resolve("plugins/ChatTranslator/" + name).toFile(); }

    /** The first message that contains text, waiting up to 5 s for it. */
    static String await(Player player, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String message : player.messages) if (message.contains(text)) return message;
            Thread.sleep(50);
        }
        return fail(player.getName() + " never received \"" + text + "\" but " + player.messages);
    }

    /** The inventory the player has open, waiting up to 5 s for one. */
    static Inventory awaitGui(Player player) throws InterruptedException {
        for (int i = 0; i < 100 && player.getOpenView() == null; i++) Thread.sleep(50);
        if (player.getOpenView() == null) fail(player.getName() + " has no inventory open");
        return player.getOpenView().getTopInventory();
    }

    /** The player joins and picks the built-in language in this slot: 0 en, 1 es, 2 fr, 3 de, 4 it. */
    void joinWithLanguage(String name, int slot) throws InterruptedException {
        steps("join " + name, name + ": /translate", "click " + name + " " + slot);
    }

    void steps(String... lines) throws InterruptedException {
        for (String line : lines) server.step(line);
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (server != null) server.stop();
    }
}
