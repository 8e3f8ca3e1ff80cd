/*
 * Translates chat for each recipient. Each player's chosen language and on/off flag live in memory
 * maps backed by a SQLite table; they are loaded on join and set through a chest GUI built from
 * the config. When someone chats, recipients whose language differs from the sender's are taken
 * out of normal delivery. For each of them the text is stripped of color codes, translated off the
 * main thread through Google, LibreTranslate or an Ollama model, cached per text and language,
 * wrapped in the chat format and handed back to that player's thread. The /translate command
 * covers the GUI, toggling, status, service changes, cache clearing, reloads and test runs.
 * onEnable must run first, since it opens the database and sets every field the handlers read.
 */
package com.Welbetix.chattranslator;

import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Serves as the plugin, the listener for join, chat and inventory-click events, and the executor
 * of /translate; onEnable registers it for the events and for the command.
 */
public class ChatTranslator extends JavaPlugin implements Listener, CommandExecutor {

    // ── Folia detection (runs once at class load) ─────────────────────────────
    private static final boolean FOLIA;

    static {
        // Folia is recognised by whether its RegionizedServer class can be loaded. The result is
        // fixed once per class load, and every scheduler helper below branches on it.
        boolean folia;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException e) {
            folia = false;
        }
        FOLIA = folia;
    }

    // ── Scheduler helpers – use these everywhere instead of Bukkit.getScheduler() ──

    private void runAsync(Runnable task) {
        // Folia's async scheduler is reached by reflection, so no Folia type is referenced
        // directly. runNow takes a Consumer of the scheduled task, so the Runnable is wrapped in a
        // lambda that ignores that argument. If any reflective step throws, the task still runs
        // through the Bukkit async scheduler.
        if (FOLIA) {
            try {
                Object asyncScheduler = getServer().getClass().getMethod("getAsyncScheduler").invoke(getServer());
                asyncScheduler.getClass().getMethod("runNow", Plugin.class, java.util.function.Consumer.class)
                    .invoke(asyncScheduler, this, (java.util.function.Consumer<Object>) t -> task.run());
            } catch (Exception e) {
                getLogger().warning("[Folia] runAsync reflection failed, falling back: " + e.getMessage());
                Bukkit.getScheduler().runTaskAsynchronously(this, task);
            }
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(this, task);
        }
    }

    /**
     * Runs a task where it may touch the player: on Folia through the player's entity scheduler,
     * elsewhere on the main thread at the next tick. fallback is the retired callback that Folia's
     * entity scheduler runs instead of task if the player is removed first; the Bukkit path never
     * uses it.
     */
    private void runForPlayer(Player player, Runnable task, Runnable fallback) {
        if (FOLIA) {
            try {
                Object entityScheduler = player.getClass().getMethod("getScheduler").invoke(player);
                entityScheduler.getClass().getMethod("run", Plugin.class,
                        java.util.function.Consumer.class, Runnable.class)
                    .invoke(entityScheduler, this, (java.util.function.Consumer<Object>) t -> task.run(), fallback);
            } catch (Exception e) {
                getLogger().warning("[Folia] runForPlayer reflection failed, falling back: " + e.getMessage());
                Bukkit.getScheduler().runTask(this, task);
            }
        } else {
            Bukkit.getScheduler().runTask(this, task);
        }
    }

    /**
     * Variant with an empty retired callback, for tasks where nothing needs doing if the player
     * has gone.
     */
    private void runForPlayer(Player player, Runnable task) {
        runForPlayer(player, task, () -> {});
    }

    /**
     * Like runForPlayer but delayed by delayTicks. On Folia the runDelayed overload also takes an
     * empty retired callback, and the Bukkit path uses runTaskLater with the same tick count.
     */
    private void runForPlayerLater(Player player, Runnable task, long delayTicks) {
        if (FOLIA) {
            try {
                Object entityScheduler = player.getClass().getMethod("getScheduler").invoke(player);
                entityScheduler.getClass().getMethod("runDelayed", Plugin.class,
                        java.util.function.Consumer.class, Runnable.class, long.class)
                    .invoke(entityScheduler, this, (java.util.function.Consumer<Object>) t -> task.run(), (Runnable) () -> {}, delayTicks);
            } catch (Exception e) {
                getLogger().warning("[Folia] runForPlayerLater reflection failed, falling back: " + e.getMessage());
                Bukkit.getScheduler().runTaskLater(this, task, delayTicks);
            }
        } else {
            Bukkit.getScheduler().runTaskLater(this, task, delayTicks);
        }
    }

    /**
     * Language code per player. A missing entry means the player has not chosen one, and such
     * players keep the original text in chat. Filled from the database on join and by GUI clicks.
     */
    private Map<UUID, String> playerLanguages;
    /**
     * Per-player translation switch. Every read uses getOrDefault with true, so a player without
     * an entry counts as enabled.
     */
    private Map<UUID, Boolean> translationEnabled;
    /**
     * Two-level cache from source text to a map of target language to translated text. Its size
     * counts distinct source texts, which is what cacheSize limits.
     */
    private Map<String, Map<String, String>> translationCache;
    private FileConfiguration config;
    private String googleApiKey;
    private String libreTranslateUrl;
    private String libreApiKey;           // optional key for libretranslate.com
    /**
     * Besides being shown, this string is how onInventoryClick recognises the selector GUI, by
     * exact title match.
     */
    private String inventoryTitle;
    private int inventorySize;
    private Material fillMaterial;
    private String translationService;
    /**
     * Upper bound on distinct cached source texts, checked in addToCache before each insert.
     */
    private int cacheSize;
    /**
     * Kept true only while ollama is the active service; translateText checks it before calling
     * Ollama.
     */
    private boolean useOllama;
    private String ollamaUrl;
    private String ollamaModel;
    private Connection connection;
    private Translate googleTranslate;
    /**
     * Last page each player viewed in the selector. openLanguageSelector(Player) reopens on it,
     * and onInventoryClick reads it to map slots to languages.
     */
    private Map<UUID, Integer> playerPage = new HashMap<>();
    private boolean paginationEnabled;
    private int nextPageSlot;
    private int prevPageSlot;
    /**
     * Used for translated lines when non-empty; otherwise the chat event's own format is used.
     */
    private String chatFormat;
    /**
     * Compared in lower case against the whole message or its first word.
     */
    private List<String> noTranslateWords;
    /**
     * Matched in lower case as substrings anywhere in a message.
     */
    private List<String> blacklistWords;
    private int minTranslateWords;
    /**
     * Null when LuckPerms is absent; every use checks for null first, as with essentialsHook.
     */
    private LuckPermsHook luckPermsHook;
    private EssentialsHook essentialsHook;
    /**
     * Matches one legacy format code: a section sign or ampersand followed by a lowercase color or
     * style character (0-9, a-f, k-o, r). Used both to strip codes before translation and to
     * collect them for reapplication.
     */
    private final Pattern CHAT_FORMAT_PATTERN = Pattern.compile("(§[0-9a-fk-or])|(&[0-9a-fk-or])");

    @Override
    public void onEnable() {
        // saveDefaultConfig writes config.yml into the data folder if it is absent, creating the
        // folder, so the folder exists when languages.db is opened there on first start.
        saveDefaultConfig();
        initializeDatabase();
        config = getConfig();
        // The async chat handler reads these while the main thread writes them
        playerLanguages = new ConcurrentHashMap<>();
        translationEnabled = new ConcurrentHashMap<>();
        translationCache = new ConcurrentHashMap<>();
        googleApiKey = config.getString("google-api-key", "YOUR_API_KEY");
        libreTranslateUrl = config.getString("libre-translate-url", "https://libretranslate.com");
        libreApiKey = config.getString("libre-api-key", "");
        inventoryTitle = translateHexColors(ChatColor.translateAlternateColorCodes('&', config.getString("gui.title", "&b&lChat Translator")));
        inventorySize = config.getInt("gui.size", 54);
        // The fill material must be an exact Material constant name; Material.valueOf throws on
        // any other string, which stops the enable.
        fillMaterial = Material.valueOf(config.getString("gui.fill-material", "GRAY_STAINED_GLASS_PANE"));
        translationService = config.getString("translation-service", "libre").toLowerCase();
        cacheSize = config.getInt("cache-size", 1000);
        useOllama = config.getBoolean("use-ollama", false);
        ollamaUrl = config.getString("ollama-url", "http://localhost:11434/api/generate");
        ollamaModel = config.getString("ollama-model", "llama3");
        paginationEnabled = config.getBoolean("gui.enable-pagination", true);
        // These slot defaults depend on inventorySize, so it has to be read first. A 54-slot GUI
        // gives 53 for the next arrow and 45 for the previous one.
        nextPageSlot = config.getInt("gui.next-page-slot", inventorySize - 1);
        prevPageSlot = config.getInt("gui.prev-page-slot", inventorySize - 9);
        chatFormat = config.getString("chat-format", "");
        noTranslateWords = config.getStringList("no-translate-words");
        blacklistWords = config.getStringList("blacklist-words");
        minTranslateWords = config.getInt("min-translate-words", 2);
        // Runs after all settings are read, since it uses the key, URLs and model, and it may
        // rewrite translationService and useOllama.
        initializeTranslationService();
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("translate").setExecutor(this);

        // LuckPerms integration (soft dependency)
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            luckPermsHook = new LuckPermsHook(this);
            getLogger().info("LuckPerms detected — prefix/suffix and permission-node sync enabled.");
        } else {
            luckPermsHook = null;
            getLogger().info("LuckPerms not found — running without LP integration.");
        }

        // EssentialsX integration (soft dependency)
        if (getServer().getPluginManager().getPlugin("Essentials") != null) {
            essentialsHook = new EssentialsHook(this);
            getLogger().info("EssentialsX detected — nickname formatting enabled for translated messages.");
        } else {
            essentialsHook = null;
            getLogger().info("EssentialsX not found — running without Essentials integration.");
        }

        getLogger().info("ChatTranslator has been enabled!");
        getLogger().info("Using translation service: " + translationService);
        getLogger().info("Scheduler mode: " + (FOLIA ? "Folia (RegionizedServer)" : "Bukkit/Paper/Spigot"));
    }

    /**
     * Settles which backend translateText will use. The Google check comes first because a failure
     * there switches to libre, which the later libre block then probes. Ollama likewise falls back
     * to libre on a non-200 status or an exception. A failed LibreTranslate probe only logs, and
     * libre stays active.
     */
    private void initializeTranslationService() {
        // Handle Google Translate
        if (translationService.equals("google") && !googleApiKey.equals("YOUR_API_KEY")) {
            try {
                googleTranslate = TranslateOptions.newBuilder()
                        .setApiKey(googleApiKey)
                        .build()
                        .getService();
                getLogger().info("Successfully connected to Google Translate API!");
            } catch (Exception e) {
                getLogger().severe("Failed to connect to Google Translate API: " + e.getMessage());
                getLogger().severe("Falling back to LibreTranslate...");
                translationService = "libre";
            }
        } else if (translationService.equals("google")) {
            getLogger().warning("Google API key not set. Falling back to LibreTranslate...");
            translationService = "libre";
        }

        // Handle Ollama
        if (translationService.equals("ollama")) {
            // Forced true here so translateText's ollama branch is taken even when use-ollama is
            // false in the config.
            useOllama = true;
            getLogger().info("Ollama selected. Testing connection to: " + ollamaUrl + " (model: " + ollamaModel + ")");

            // Test Ollama connection
            try {
                URL url = new URL(ollamaUrl.replace("/api/generate", "/api/tags"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();
                // Only the status code is used, so the connection is dropped before any body is
                // read.
                conn.disconnect();

                if (responseCode == 200) {
                    getLogger().info("Ollama connection successful! Using model: " + ollamaModel);
                } else {
                    getLogger().severe("Ollama returned status " + responseCode + ". Falling back to LibreTranslate.");
                    translationService = "libre";
                    useOllama = false;
                }
            } catch (Exception e) {
                getLogger().severe("Could not connect to Ollama (" + e.getMessage() + "). Falling back to LibreTranslate.");
                getLogger().severe("Make sure Ollama is running: ollama serve");
                translationService = "libre";
                useOllama = false;
            }
        } else if (useOllama && !translationService.equals("ollama")) {
            // Keeps useOllama in step with the service, so a leftover use-ollama: true has no
            // effect while another service is chosen.
            useOllama = false;
        }

        // Handle LibreTranslate (default)
        if (translationService.equals("libre")) {
            getLogger().info("Using LibreTranslate for translations");

            // Test LibreTranslate connection
            try {
                // The probe is a real translation request: the word test into Spanish with source
                // auto, posted as JSON to the /translate path under the configured base URL.
                URL url = new URL(libreTranslateUrl + "/translate");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // Test with a simple translation
                JSONObject testBody = new JSONObject();
                testBody.put("q", "test");
                testBody.put("source", "auto");
                testBody.put("target", "es");
                testBody.put("format", "text");
                // api_key is sent only when one is configured; an empty setting leaves the field
                // out of the body.
                if (!libreApiKey.isEmpty()) {
                    testBody.put("api_key", libreApiKey);
                }

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = testBody.toJSONString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode == 200) {
                    getLogger().info("LibreTranslate connection test successful!");
                } else {
                    getLogger().warning("LibreTranslate returned status code: " + responseCode);
                    getLogger().warning("Plugin will still try to use it for translations.");
                }
            } catch (Exception e) {
                getLogger().warning("Could not test LibreTranslate connection: " + e.getMessage());
                getLogger().warning("Plugin will still try to use it for translations when needed.");
            }
        }

        getLogger().info("Active translation service: " + translationService);
    }

    /**
     * Clears the in-memory state and closes the SQLite connection; language choices carry over to
     * the next start only through the database rows.
     */
    @Override
    public void onDisable() {
        playerLanguages.clear();
        translationEnabled.clear();
        translationCache.clear();
        closeDatabase();
        getLogger().info("ChatTranslator has been disabled!");
    }

    /**
     * Two-step check used by the testollama subcommands. GET /api/tags must answer 200, and then
     * POST /api/show with the model name must answer 200 for the model to count as available. Any
     * exception is logged and reported as false.
     */
    private boolean testOllamaConnection() {
        try {
            URL url = new URL(ollamaUrl.replace("/api/generate", "/api/tags"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                getLogger().warning("Ollama server returned status code: " + responseCode);
                return false;
            }

            // Test if the model is available
            URL modelUrl = new URL(ollamaUrl.replace("/api/generate", "/api/show"));
            HttpURLConnection modelConn = (HttpURLConnection) modelUrl.openConnection();
            modelConn.setRequestMethod("POST");
            modelConn.setRequestProperty("Content-Type", "application/json");
            modelConn.setDoOutput(true);

            JSONObject requestBody = new JSONObject();
            requestBody.put("name", ollamaModel);

            try (OutputStream os = modelConn.getOutputStream()) {
                byte[] input = requestBody.toJSONString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int modelResponseCode = modelConn.getResponseCode();
            if (modelResponseCode == 200) {
                return true;
            } else {
                getLogger().warning("Model '" + ollamaModel + "' may not be available. Status code: " + modelResponseCode);
                return false;
            }
        } catch (Exception e) {
            getLogger().warning("Error testing Ollama connection: " + e.getMessage());
            return false;
        }
    }

    /**
     * Routes /translate by argument count. reload is handled before the player check so the
     * console can use it; every other branch needs a player. Any unmatched form ends at the help
     * list, including service <name> without the change permission. Each admin line of that list
     * is shown only to holders of its permission.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // ── /translate reload — console or player with permission ──
        if (cmd.getName().equalsIgnoreCase("translate") && args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("chattranslator.reload")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.prefix", "&8[&bTranslator&8] "))
                    + ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to use this!")));
                return true;
            }
            // Reload re-reads the same keys as onEnable but leaves player languages, toggles and
            // the database connection as they are.
            reloadConfig();
            config = getConfig();
            // Re-read all values
            googleApiKey        = config.getString("google-api-key", "YOUR_API_KEY");
            libreTranslateUrl   = config.getString("libre-translate-url", "https://libretranslate.com");
            libreApiKey         = config.getString("libre-api-key", "");
            inventoryTitle      = translateHexColors(ChatColor.translateAlternateColorCodes('&', config.getString("gui.title", "&b&lChat Translator")));
            inventorySize       = config.getInt("gui.size", 54);
            fillMaterial        = Material.valueOf(config.getString("gui.fill-material", "GRAY_STAINED_GLASS_PANE"));
            translationService  = config.getString("translation-service", "libre").toLowerCase();
            cacheSize           = config.getInt("cache-size", 1000);
            useOllama           = config.getBoolean("use-ollama", false);
            ollamaUrl           = config.getString("ollama-url", "http://localhost:11434/api/generate");
            ollamaModel         = config.getString("ollama-model", "llama3");
            paginationEnabled   = config.getBoolean("gui.enable-pagination", true);
            nextPageSlot        = config.getInt("gui.next-page-slot", inventorySize - 1);
            prevPageSlot        = config.getInt("gui.prev-page-slot", inventorySize - 9);
            chatFormat          = config.getString("chat-format", "");
            noTranslateWords    = config.getStringList("no-translate-words");
            blacklistWords      = config.getStringList("blacklist-words");
            minTranslateWords   = config.getInt("min-translate-words", 2);
            // The cache is emptied because the service, URLs or model may have changed, and stored
            // translations from the old setup would otherwise keep being served.
            translationCache.clear();
            initializeTranslationService();
            sender.sendMessage(ChatColor.GREEN + "ChatTranslator configuration reloaded!");
            getLogger().info("Configuration reloaded by " + sender.getName());
            return true;
        }

        // All remaining subcommands require a player
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    config.getString("messages.prefix", "&8[&bTranslator&8] "))
                + ChatColor.translateAlternateColorCodes('&',
                    config.getString("messages.player-only", "&cThis command can only be executed by players!")));
            return true;
        }
        Player player = (Player) sender;

        if (cmd.getName().equalsIgnoreCase("translate")) {
            if (args.length == 0) {
                // Bare /translate opens the selector on the page the player last viewed, or on
                // page 0.
                openLanguageSelector(player);
                return true;
            }

            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("toggle")) {
                    if (!player.hasPermission("chattranslator.use")) {
                        player.sendMessage(msg("no-permission"));
                        return true;
                    }
                    toggleTranslation(player);
                    return true;
                }

                if (args[0].equalsIgnoreCase("status")) {
                    if (!player.hasPermission("chattranslator.use")) {
                        player.sendMessage(msg("no-permission"));
                        return true;
                    }
                    showStatus(player);
                    return true;
                }

                // Show translation service information
                if (args[0].equalsIgnoreCase("service")) {
                    if (!player.hasPermission("chattranslator.use")) {
                        player.sendMessage(msg("no-permission"));
                        return true;
                    }
                    showServiceInfo(player);
                    return true;
                }

                // Clear translation cache
                if (args[0].equalsIgnoreCase("clearcache")) {
                    if (!player.hasPermission("chattranslator.clearcache")) {
                        player.sendMessage(msg("no-permission"));
                        return true;
                    }
                    translationCache.clear();
                    player.sendMessage(msg("cache-cleared"));
                    return true;
                }

                if (args[0].equalsIgnoreCase("testollama")) {
                    if (!player.hasPermission("chattranslator.admin")) {
                        player.sendMessage(msg("no-permission"));
                        return true;
                    }

                    player.sendMessage(ChatColor.YELLOW + "Testing Ollama connection...");

                    // Test with a simple message
                    String testMessage = "Hello, world!";
                    // With no extra arguments the test uses es; the two-argument form takes the
                    // language from args[1], and three or more arguments also supply the text.
                    String targetLang = "es"; // Spanish as test language

                    // The HTTP calls run off the main thread, and the progress messages are sent
                    // from within the async task.
                    runAsync(() -> {
                        try {
                            player.sendMessage(ChatColor.GOLD + "Test message: " + ChatColor.WHITE + testMessage);
                            player.sendMessage(ChatColor.GOLD + "Target language: " + ChatColor.WHITE + targetLang + " (" + getLanguageName(targetLang) + ")");

                            boolean connectionOk = testOllamaConnection();
                            if (!connectionOk) {
                                player.sendMessage(ChatColor.RED + "Failed to connect to Ollama at " + ChatColor.YELLOW + ollamaUrl);
                                player.sendMessage(ChatColor.RED + "Make sure Ollama is running and the URL is correct in the config.");
                                return;
                            }

                            player.sendMessage(ChatColor.GREEN + "Connection to Ollama successful!");

                            String translated = translateWithOllama(testMessage, targetLang);
                            if (translated != null) {
                                player.sendMessage(ChatColor.GREEN + "Translation successful!");
                                player.sendMessage(ChatColor.GOLD + "Translated text: " + ChatColor.WHITE + translated);
                            } else {
                                player.sendMessage(ChatColor.RED + "Translation failed. Check console for errors.");
                            }
                        } catch (Exception e) {
                            player.sendMessage(ChatColor.RED + "Error while testing Ollama: " + e.getMessage());
                            getLogger().severe("Error while testing Ollama: " + e.getMessage());
                            e.printStackTrace();
                        }
                    });

                    return true;
                }
            }

            if (args.length == 2) {
                // Change translation service (with permission check and validation)
                if (args[0].equalsIgnoreCase("service") && player.hasPermission("chattranslator.service.change")) {
                    // The name is saved and applied only when it is one of the three services.
                    // initializeTranslationService then probes it and may switch the active
                    // service to libre.
                    String service = args[1].toLowerCase();
                    if (service.equals("google") || service.equals("libre") || service.equals("ollama")) {
                        config.set("translation-service", service);
                        saveConfig();
                        translationService = service;
                        initializeTranslationService();
                        player.sendMessage(msg("service-changed", "service", service));
                    } else {
                        player.sendMessage(ChatColor.RED + "Invalid service. Use 'google', 'libre', or 'ollama'");
                    }
                    return true;
                }
                if (args[0].equalsIgnoreCase("testollama")) {
                    if (!player.hasPermission("chattranslator.admin")) {
                        player.sendMessage(ChatColor.RED + "You don't have permission to test Ollama!");
                        return true;
                    }

                    player.sendMessage(ChatColor.YELLOW + "Testing Ollama connection...");

                    String testMessage = "Hello, world!";
                    String targetLang = args[1].toLowerCase();

                    runAsync(() -> {
                        try {
                            player.sendMessage(ChatColor.GOLD + "Test message: " + ChatColor.WHITE + testMessage);
                            player.sendMessage(ChatColor.GOLD + "Target language: " + ChatColor.WHITE + targetLang + " (" + getLanguageName(targetLang) + ")");

                            boolean connectionOk = testOllamaConnection();
                            if (!connectionOk) {
                                player.sendMessage(ChatColor.RED + "Failed to connect to Ollama at " + ChatColor.YELLOW + ollamaUrl);
                                player.sendMessage(ChatColor.RED + "Make sure Ollama is running and the URL is correct in the config.");
                                return;
                            }

                            player.sendMessage(ChatColor.GREEN + "Connection to Ollama successful!");

                            String translated = translateWithOllama(testMessage, targetLang);
                            if (translated != null) {
                                player.sendMessage(ChatColor.GREEN + "Translation successful!");
                                player.sendMessage(ChatColor.GOLD + "Translated text: " + ChatColor.WHITE + translated);
                            } else {
                                player.sendMessage(ChatColor.RED + "Translation failed. Check console for errors.");
                            }
                        } catch (Exception e) {
                            player.sendMessage(ChatColor.RED + "Error while testing Ollama: " + e.getMessage());
                            getLogger().severe("Error while testing Ollama: " + e.getMessage());
                            e.printStackTrace();
                        }
                    });

                    return true;
                }
            }

            // Any player may run this. The target is the player's own chosen language, and the
            // words after test are the text.
            if (args.length >= 2 && args[0].equalsIgnoreCase("test")) {
                UUID uuid = player.getUniqueId();
                String targetLang = playerLanguages.get(uuid);

                if (targetLang == null) {
                    player.sendMessage(ChatColor.RED + "You haven't selected a language yet! Use /translate to pick one.");
                    return true;
                }

                // Rejoins the arguments after test with single spaces: /translate test hello world
                // gives hello world.
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < args.length; i++) sb.append(args[i]).append(" ");
                String testMessage = sb.toString().trim();

                runAsync(() -> {
                    // Calls translateText directly, so the cache is neither read nor filled; a
                    // failed translation shows the original text as the result.
                    String translated = translateText(testMessage, targetLang);
                    String result = translated != null ? translated : testMessage;

                    // The reply is handed back to the player's thread before it is sent.
                    runForPlayer(player, () ->
                        player.sendMessage(
                            ChatColor.GRAY + "[" + ChatColor.AQUA + "Test" + ChatColor.GRAY + "] "
                            + ChatColor.WHITE + testMessage + ChatColor.GRAY + " → "
                            + ChatColor.GREEN + result + ChatColor.GRAY + " (" + getLanguageName(targetLang) + ")"
                        )
                    );
                });

                return true;
            }

            // Three or more arguments: args[1] is the target language and the rest is the text, so
            // /translate testollama fr good morning translates good morning into French. The one-
            // and two-argument forms were handled above and returned.
            if (args.length >= 3 && args[0].equalsIgnoreCase("testollama")) {
                if (!player.hasPermission("chattranslator.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to test Ollama!");
                    return true;
                }

                player.sendMessage(ChatColor.YELLOW + "Testing Ollama connection...");

                String targetLang = args[1].toLowerCase();
                StringBuilder sb = new StringBuilder();
                for (int i = 2; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                String testMessage = sb.toString().trim();

                runAsync(() -> {
                    try {
                        player.sendMessage(ChatColor.GOLD + "Test message: " + ChatColor.WHITE + testMessage);
                        player.sendMessage(ChatColor.GOLD + "Target language: " + ChatColor.WHITE + targetLang + " (" + getLanguageName(targetLang) + ")");

                        boolean connectionOk = testOllamaConnection();
                        if (!connectionOk) {
                            player.sendMessage(ChatColor.RED + "Failed to connect to Ollama at " + ChatColor.YELLOW + ollamaUrl);
                            player.sendMessage(ChatColor.RED + "Make sure Ollama is running and the URL is correct in the config.");
                            return;
                        }

                        player.sendMessage(ChatColor.GREEN + "Connection to Ollama successful!");

                        String translated = translateWithOllama(testMessage, targetLang);
                        if (translated != null) {
                            player.sendMessage(ChatColor.GREEN + "Translation successful!");
                            player.sendMessage(ChatColor.GOLD + "Translated text: " + ChatColor.WHITE + translated);
                        } else {
                            player.sendMessage(ChatColor.RED + "Translation failed. Check console for errors.");
                        }
                    } catch (Exception e) {
                        player.sendMessage(ChatColor.RED + "Error while testing Ollama: " + e.getMessage());
                        getLogger().severe("Error while testing Ollama: " + e.getMessage());
                        e.printStackTrace();
                    }
                });

                return true;
            }

            player.sendMessage(ChatColor.GOLD + "ChatTranslator Commands:");
            player.sendMessage(ChatColor.YELLOW + "/translate - " + ChatColor.WHITE + "Open language selection GUI");
            player.sendMessage(ChatColor.YELLOW + "/translate toggle - " + ChatColor.WHITE + "Toggle translation on/off");
            player.sendMessage(ChatColor.YELLOW + "/translate test <message> - " + ChatColor.WHITE + "Test translation with your selected language");
            player.sendMessage(ChatColor.YELLOW + "/translate status - " + ChatColor.WHITE + "Show your current translation settings");
            player.sendMessage(ChatColor.YELLOW + "/translate service - " + ChatColor.WHITE + "Show current translation service");
            if (player.hasPermission("chattranslator.service.change")) {
                player.sendMessage(ChatColor.YELLOW + "/translate service <google|libre|ollama> - " + ChatColor.WHITE + "Change translation service");
            }
            if (player.hasPermission("chattranslator.clearcache")) {
                player.sendMessage(ChatColor.YELLOW + "/translate clearcache - " + ChatColor.WHITE + "Clear translation cache");
            }
            if (player.hasPermission("chattranslator.reload")) {
                player.sendMessage(ChatColor.YELLOW + "/translate reload - " + ChatColor.WHITE + "Reload the plugin configuration");
            }
            if (player.hasPermission("chattranslator.admin")) {
                player.sendMessage(ChatColor.YELLOW + "/translate testollama [lang] [text] - " + ChatColor.WHITE + "Test Ollama connection and translation");
            }
            return true;
        }
        return false;
    }

    /**
     * Opens one SQLite connection for the plugin's lifetime at languages.db in the data folder and
     * creates the table if needed. uuid is the primary key, so each player has at most one row. A
     * failure is only logged.
     */
    private void initializeDatabase() {
        try {
            String dbPath = getDataFolder().getAbsolutePath() + "/languages.db";
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_languages (uuid TEXT PRIMARY KEY, language_code TEXT NOT NULL, enabled INTEGER NOT NULL DEFAULT 1)");
            statement.close();
            getLogger().info("SQLite database initialized successfully!");
        } catch (SQLException e) {
            getLogger().severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void closeDatabase() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                getLogger().info("Database connection closed.");
            }
        } catch (SQLException e) {
            getLogger().severe("Error closing database: " + e.getMessage());
        }
    }

    public void savePlayerLanguage(UUID uuid, String languageCode) {
        // INSERT OR REPLACE on the uuid key overwrites an existing row, so choosing a new language
        // updates it in place. The enabled column takes the current in-memory flag, or true when
        // none is recorded.
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO player_languages (uuid, language_code, enabled) VALUES (?, ?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, languageCode);
            statement.setInt(3, translationEnabled.getOrDefault(uuid, true) ? 1 : 0);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            getLogger().severe("Failed to save player language: " + e.getMessage());
        }
    }

    public String loadPlayerLanguage(UUID uuid) {
        // A found row returns the code and also restores the player's enabled flag into
        // translationEnabled. Null means either no row or a SQL error, and onPlayerJoin treats
        // both as no choice yet.
        try (PreparedStatement statement = connection.prepareStatement("SELECT language_code, enabled FROM player_languages WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String languageCode = resultSet.getString("language_code");
                boolean enabled = resultSet.getInt("enabled") == 1;
                translationEnabled.put(uuid, enabled);
                statement.close();
                return languageCode;
            }
            statement.close();
        } catch (SQLException e) {
            getLogger().severe("Failed to load player language: " + e.getMessage());
        }
        return null;
    }

    public void savePlayerEnabled(UUID uuid, boolean enabled) {
        // Only updates an existing row. Rows are created by savePlayerLanguage, so for a player
        // who has never picked a language the new flag is kept in memory only.
        try (PreparedStatement statement = connection.prepareStatement("UPDATE player_languages SET enabled = ? WHERE uuid = ?")) {
            statement.setInt(1, enabled ? 1 : 0);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            getLogger().severe("Failed to save player enabled state: " + e.getMessage());
        }
    }

    /**
     * Gets a message from config, colorizes it, and prepends the prefix.
     * Supports %placeholder% replacements: pass pairs of (key, value).
     */
    private String msg(String key, String... replacements) {
        // Every message gets the configured prefix, with & and hex colors converted. A key with no
        // text yields a red placeholder naming the key rather than an empty line.
        // msg("language-selected", "language", "French") turns %language% into French. An unpaired
        // last argument is ignored because the loop needs i + 1 inside the array.
        String prefix = translateHexColors(ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.prefix", "&8[&bTranslator&8] ")));
        String raw = config.getString("messages." + key, "");
        if (raw.isEmpty()) return prefix + ChatColor.RED + "(missing message: " + key + ")";
        String result = translateHexColors(ChatColor.translateAlternateColorCodes('&', raw));
        // Replace %placeholder% tokens
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            result = result.replace("%" + replacements[i] + "%", replacements[i + 1]);
        }
        return prefix + result;
    }

    // Shows translation service information
    private void showServiceInfo(Player player) {
        // The cache figure is the number of distinct cached source texts against the cacheSize
        // limit.
        player.sendMessage(ChatColor.GOLD + "=== ChatTranslator Service Info ===");
        player.sendMessage(ChatColor.YELLOW + "Current service: " + ChatColor.WHITE + translationService);
        player.sendMessage(ChatColor.YELLOW + "Cache size: " + ChatColor.WHITE + translationCache.size() + "/" + cacheSize);
        if (player.hasPermission("chattranslator.admin")) {
            player.sendMessage(ChatColor.YELLOW + "Available services:");
            player.sendMessage(ChatColor.WHITE + "- google (Requires API key)");
            player.sendMessage(ChatColor.WHITE + "- libre (Free, no API key needed)");
            player.sendMessage(ChatColor.WHITE + "- ollama (Requires local Ollama installation)");
        }
    }

    private void toggleTranslation(Player player) {
        UUID playerUUID = player.getUniqueId();
        // A player with no entry counts as enabled, so the first toggle disables. The new flag is
        // written to memory and to the database before the reply.
        boolean currentState = translationEnabled.getOrDefault(playerUUID, true);
        translationEnabled.put(playerUUID, !currentState);
        savePlayerEnabled(playerUUID, !currentState);
        if (currentState) {
            player.sendMessage(msg("translation-disabled"));
        } else {
            player.sendMessage(msg("translation-enabled"));
        }
    }

    private void showStatus(Player player) {
        UUID playerUUID = player.getUniqueId();
        // Shows the raw language code, or Not set when the player has none.
        String language = playerLanguages.getOrDefault(playerUUID, "Not set");
        boolean enabled = translationEnabled.getOrDefault(playerUUID, true);
        player.sendMessage(ChatColor.GOLD + "=== ChatTranslator Status ===");
        player.sendMessage(ChatColor.YELLOW + "Language: " + ChatColor.WHITE + language);
        player.sendMessage(ChatColor.YELLOW + "Translation: " + (enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        player.sendMessage(ChatColor.YELLOW + "Service: " + ChatColor.WHITE + translationService);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // A found code goes into playerLanguages; loadPlayerLanguage has already restored the
        // enabled flag as a side effect.
        String savedLanguage = loadPlayerLanguage(uuid);

        if (savedLanguage != null) {
            playerLanguages.put(uuid, savedLanguage);
            getLogger().info("Loaded language preference for " + player.getName() + ": " + savedLanguage);
        } else {
            // Opening inventories must run on the player's region thread
            runForPlayerLater(player, () -> {
                // The player may quit during the 20-tick delay, about one second at 20 ticks per
                // second, hence the online check.
                if (player.isOnline()) openLanguageSelector(player);
            }, 20L);
        }
    }

    /**
     * HIGHEST priority makes this handler run after lower-priority listeners, so it sees their
     * cancellations and their changes to the recipient set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // A message that an earlier listener cancelled (a muted sender, say) is sent to no one
        if (event.isCancelled()) return;
        String originalMessage = event.getMessage();
        // Senders with the bypass permission skip every step below, the blacklist included.
        Player sender = event.getPlayer();

        // Bypass: skip all translation processing
        if (sender.hasPermission("chattranslator.bypass")) return;

        // Blacklist check — if message contains a blacklisted word, cancel the message entirely
        {
            // Matching is a case-insensitive substring test, so a listed word also matches longer
            // words that contain it: bad cancels a message containing badge. The sender gets the
            // blacklisted message and nobody receives the chat.
            String lowerMsg = originalMessage.toLowerCase().trim();
            for (String word : blacklistWords) {
                if (lowerMsg.contains(word.toLowerCase())) {
                    event.setCancelled(true);
                    sender.sendMessage(msg("blacklisted"));
                    return;
                }
            }
        }

        // No-translate words — if message starts with or equals any of these words, skip all translation
        {
            String lowerMsg = originalMessage.toLowerCase().trim();
            for (String word : noTranslateWords) {
                // A message passes untranslated when it equals a listed word or starts with it
                // plus a space: with gg listed, gg and gg all pass through, but ggwp does not.
                if (lowerMsg.equals(word.toLowerCase()) || lowerMsg.startsWith(word.toLowerCase() + " ")) {
                    return; // pass through untranslated
                }
            }
        }

        // Minimum word count — skip translation for very short messages
        int wordCount = originalMessage.trim().split("\\s+").length;
        // Words are whitespace-separated runs after trimming. hi there counts 2 and meets the
        // default minimum of 2, while hi counts 1 and is delivered untranslated to everyone.
        if (wordCount < minTranslateWords) return;

        Set<Player> toTranslate = new HashSet<>();
        // Loops over a copy because matching recipients are removed from the live recipient set
        // inside the loop. A removed player no longer gets the original line and receives only the
        // translated one later.
        for (Player recipient : new ArrayList<>(event.getRecipients())) {
            UUID recipientUUID = recipient.getUniqueId();
            // The sender never receives a translation of their own message
            if (recipient.getUniqueId().equals(sender.getUniqueId())) continue;
            // A recipient with the notranslate permission, with translation switched off or with
            // no language chosen stays in the set and sees the original.
            if (recipient.hasPermission("chattranslator.notranslate")) continue;
            if (!translationEnabled.getOrDefault(recipientUUID, true)) continue;
            if (!playerLanguages.containsKey(recipientUUID)) continue;
            String recipientLang = playerLanguages.get(recipientUUID);
            String senderLang = playerLanguages.get(sender.getUniqueId());
            // If the sender has no language, no recipient is selected and everyone receives the
            // original. Recipients whose language equals the sender's, ignoring case, also keep
            // it.
            if (senderLang == null || senderLang.equalsIgnoreCase(recipientLang)) continue;
            toTranslate.add(recipient);
            event.getRecipients().remove(recipient);
        }
        // Text is only prepared when someone needs a translation. A leading meta prefix and then
        // the color codes are removed: <Tag>: &aHello all becomes &aHello all, then Hello all.
        if (toTranslate.isEmpty()) return;
        // Strip a leading plugin meta prefix and legacy color codes from the message
        // before sending it to the translation service.
        String messageToTranslate = stripFormatting(PLUGIN_META_PATTERN.matcher(originalMessage).replaceFirst(""));
        // Use configured chat-format if set; otherwise fall back to format Bukkit passes through
        String resolvedFormat = (chatFormat != null && !chatFormat.isEmpty())
                ? ChatColor.translateAlternateColorCodes('&', chatFormat)
                : event.getFormat();
        // One async task per recipient. The cache is keyed by the stripped text, so recipients
        // with the same language share a result once the first task has stored it; tasks running
        // at the same time may each call the service.
        for (Player recipient : toTranslate) {
            // Read on the chat thread, so the task uses the language chosen at send time even if
            // the player changes it meanwhile.
            String targetLanguage = playerLanguages.get(recipient.getUniqueId());
            runAsync(() -> {
                try {
                    String translatedMessage = getFromCache(messageToTranslate, targetLanguage);
                    // Only successful translations are cached, so after a failure the next
                    // identical message calls the service again, while this one falls back to the
                    // untranslated text.
                    if (translatedMessage == null) {
                        translatedMessage = translateText(messageToTranslate, targetLanguage);
                        if (translatedMessage != null) {
                            addToCache(messageToTranslate, targetLanguage, translatedMessage);
                        } else {
                            // Translation failed — fall back to original message
                            translatedMessage = messageToTranslate;
                        }
                    }
                    // Prepend the formatting codes from the original message to the translation
                    String formattedTranslation = formatTranslation(originalMessage, translatedMessage);
                    // The format is filled with the sender's name parts and the translation, and
                    // delivery then moves to the recipient's thread. Any exception is logged, and
                    // that recipient gets nothing.
                    String finalMessage = applyFormat(resolvedFormat, sender, formattedTranslation);
                    runForPlayer(recipient, () -> recipient.sendMessage(finalMessage));
                } catch (Exception e) {
                    getLogger().warning("Error translating for " + recipient.getName() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * "&amp;" is replaced last so an entity decodes only one level: "&amp;lt;" becomes "&lt;", not
     * "<". Null input gives null, which callers treat as a failed translation.
     */
    private String decodeHtmlEntities(String input) {
        if (input == null) return null;
        // Entities are decoded by literal replacement of these six forms only; other numeric
        // entities stay as they are.
        return input.replace("&quot;", "\"")
                    .replace("&#39;", "'")
                    .replace("&apos;", "'")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&amp;", "&");
    }

    /**
     * Matches the &#RRGGBB hex color shorthand and captures the six hex digits.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("&#([0-9A-Fa-f]{6})");

    /**
     * Expands each hex shorthand into the section-sign form: &#a1b2c3 becomes §x§A§1§B§2§C§3, with
     * the digits uppercased. Text without a match comes back unchanged.
     */
    private String translateHexColors(String input) {
        Matcher matcher = HEX_COLOR_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1).toUpperCase();
            StringBuilder replacement = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                replacement.append('§').append(c);
            }
            // quoteReplacement makes appendReplacement insert the built text literally instead of
            // treating $ or backslash as special.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the player's formatted name from EssentialsX (with color codes applied)
     * if available, otherwise the vanilla display name.
     */
    private String getFormattedDisplayName(Player player) {
        // The Essentials name is used only when non-empty, and its & and hex codes are converted
        // here.
        if (essentialsHook != null) {
            String fullName = essentialsHook.getFormattedName(player);
            if (fullName != null && !fullName.isEmpty()) {
                return translateHexColors(ChatColor.translateAlternateColorCodes('&', fullName));
            }
        }
        // No EssentialsX name — vanilla display name
        return player.getDisplayName();
    }

    /**
     * Restores formatting codes from the original message to its translated counterpart.
     */
    private String formatTranslation(String originalMessage, String translatedMessage) {
        // Collects every format code of the original message in order and puts them all in front
        // of the translation. &aHi &lthere translated to Salut gives &a&lSalut.
        List<FormatCode> formatCodes = new ArrayList<>();
        Matcher matcher = CHAT_FORMAT_PATTERN.matcher(originalMessage);
        while (matcher.find()) {
            formatCodes.add(new FormatCode(matcher.group(), matcher.start()));
        }

        if (formatCodes.isEmpty()) {
            return translatedMessage;
        }

        StringBuilder formattedMessage = new StringBuilder();
        for (FormatCode code : formatCodes) {
            formattedMessage.append(code.code);
        }
        formattedMessage.append(translatedMessage);

        return formattedMessage.toString();
    }

    /**
     * A format code and the index where it was found in the original message.
     */
    private static class FormatCode {
        String code;
        int position;

        FormatCode(String code, int position) {
            this.code = code;
            this.position = position;
        }
    }

    /**
     * Formats a translated message using the configured {@code chat-format}, LuckPerms
     * prefix/suffix, and EssentialsX nickname (when present).
     *
     * <h3>Supported placeholders in {@code chat-format}</h3>
     * <ul>
     *   <li>{@code %p}           — formatted display name (EssentialsX name or vanilla display name)</li>
     *   <li>{@code %u}           — alias for {@code %p}</li>
     *   <li>{@code %n}           — EssentialsX nickname (falls back to the player name)</li>
     *   <li>{@code %m}           — translated message</li>
     *   <li>{@code %lp_prefix%}  — LuckPerms prefix, color codes translated</li>
     *   <li>{@code %lp_suffix%}  — LuckPerms suffix, color codes translated</li>
     *   <li>{@code %1$s} / {@code %2$s} — Bukkit's chat format: name, message</li>
     *   <li>{@code %s} / {@code %s} — legacy Bukkit format: 1st = name, 2nd = message</li>
     * </ul>
     */
    private String applyFormat(String format, Player sender, String message) {
        // When LuckPerms is absent, prefix and suffix stay empty, so their placeholders disappear
        // from the line.
        String lpPrefix = "";
        String lpSuffix = "";
        if (luckPermsHook != null) {
            lpPrefix = luckPermsHook.getPrefix(sender);
            lpSuffix = luckPermsHook.getSuffix(sender);
        }
        String displayName = getFormattedDisplayName(sender);

        // These substitutions use String.replace, which is literal, so names and messages
        // containing $ or backslash go in unchanged. Bukkit's default format <%1$s> %2$s with the
        // name Alex and the message Hola gives <Alex> Hola.
        String resolved = format
            .replace("%lp_prefix%", translateHexColors(
                ChatColor.translateAlternateColorCodes('&', lpPrefix)))
            .replace("%lp_suffix%", translateHexColors(
                ChatColor.translateAlternateColorCodes('&', lpSuffix)))
            // %p and %u both give the formatted display name
            .replace("%p", displayName)
            .replace("%u", displayName)
            // %n gives the EssentialsX nickname, or the player name if there is none
            .replace("%n", (essentialsHook != null && essentialsHook.getNickname(sender) != null)
                           ? essentialsHook.getNickname(sender)
                           : sender.getName())
            .replace("%1$s", displayName)
            .replace("%2$s", message)
            .replace("%m", message);

        // Legacy Bukkit format: %s x2 — 1st = name, 2nd = message
        if (resolved.contains("%s")) {
            // replaceFirst reads its replacement as a regex replacement, so quoteReplacement
            // guards $ and backslash. With %s: %s, the first %s becomes the display name and the
            // second the message; a format with one %s gets only the name.
            resolved = resolved.replaceFirst("%s", Matcher.quoteReplacement(displayName));
            resolved = resolved.replaceFirst("%s", Matcher.quoteReplacement(message));
        }

        return resolved;
    }

    /**
     * Dispatches on translationService. ollama with useOllama false falls through to
     * LibreTranslate, as do libre and any unknown name. Each backend returns null on failure,
     * which callers treat as untranslated.
     */
    private String translateText(String text, String targetLanguage) {
        switch(translationService) {
            case "google":
                return translateWithGoogle(text, targetLanguage);
            case "ollama":
                if (useOllama) {
                    return translateWithOllama(text, targetLanguage);
                }
                // Fall through to LibreTranslate if Ollama is not properly configured
            case "libre":
            default:
                return translateWithLibre(text, targetLanguage);
        }
    }

    /**
     * Uses the client built in initializeTranslationService. The returned text is entity-decoded,
     * and any exception yields null.
     */
    private String translateWithGoogle(String text, String targetLanguage) {
        try {
            Translation translation = googleTranslate.translate(
                text,
                Translate.TranslateOption.targetLanguage(targetLanguage)
            );
            return decodeHtmlEntities(translation.getTranslatedText());
        } catch (Exception e) {
            getLogger().warning("Google Translate error: " + e.getMessage());
            return null; // Return null on error
        }
    }

    private String translateWithLibre(String text, String targetLanguage) {
        try {
            // Posts q, source auto and target as JSON to /translate under the configured base URL,
            // with 10-second connect and read limits. api_key is added only when configured.
            URL url = new URL(libreTranslateUrl + "/translate");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            JSONObject requestBody = new JSONObject();
            requestBody.put("q", text);
            requestBody.put("source", "auto");
            requestBody.put("target", targetLanguage);
            if (!libreApiKey.isEmpty()) {
                requestBody.put("api_key", libreApiKey);
            }

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = requestBody.toJSONString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();

            // Response lines are trimmed and joined before parsing. On 200 the translatedText
            // field is returned entity-decoded, and a missing field gives null. For other codes
            // the error body is read only to be logged.
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }

                    JSONParser parser = new JSONParser();
                    JSONObject jsonResponse = (JSONObject) parser.parse(response.toString());
                    String translated = (String) jsonResponse.get("translatedText");
                    if (translated == null) {
                        getLogger().warning("LibreTranslate response missing 'translatedText' field: " + response.toString());
                        return null; // Return null instead of original text
                    }
                    return decodeHtmlEntities(translated);
                }
            } else {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder errorResponse = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine.trim());
                    }
                    getLogger().warning("LibreTranslate API error (" + responseCode + "): " + errorResponse.toString());
                }
            }

            return null; // Return null on error
        } catch (IOException | ParseException e) {
            getLogger().warning("LibreTranslate API error: " + e.getMessage());
            e.printStackTrace();
            return null; // Return null instead of original text
        }
    }

    /**
     * Sends one non-streaming generate request to the configured URL. With stream false the server
     * answers with a single JSON object whose response field holds the whole output. The prompt
     * names the language through getLanguageName, so fr becomes French. A non-200 code, an IO or
     * parse error, or a reply lacking response gives null, since decodeHtmlEntities passes null
     * through.
     */
    private String translateWithOllama(String text, String targetLanguage) {
        try {
            URL url = new URL(ollamaUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // Create proper prompt with language name
            String prompt = "Translate the following text into " + getLanguageName(targetLanguage) +
                ". Provide ONLY the translation without any explanation or additional text:\n\n" + text;

            JSONObject requestBody = new JSONObject();
            requestBody.put("model", ollamaModel);
            requestBody.put("prompt", prompt);
            requestBody.put("stream", false);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = requestBody.toJSONString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                getLogger().warning("Ollama API error: " + responseCode);
                return null;
            }

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }

                JSONParser parser = new JSONParser();
                JSONObject jsonResponse = (JSONObject) parser.parse(response.toString());
                return decodeHtmlEntities((String) jsonResponse.get("response"));
            } catch (ParseException e) {
                getLogger().warning("Failed to parse Ollama response: " + e.getMessage());
                return null;
            }
        } catch (IOException e) {
            getLogger().warning("Ollama API error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps the 15 codes of the built-in language list to English names. Any other code comes back
     * unchanged, so pl stays pl.
     */
    private String getLanguageName(String langCode) {
        Map<String, String> langNames = new HashMap<>();
        langNames.put("en", "English");
        langNames.put("es", "Spanish");
        langNames.put("fr", "French");
        langNames.put("de", "German");
        langNames.put("it", "Italian");
        langNames.put("ja", "Japanese");
        langNames.put("ko", "Korean");
        langNames.put("zh", "Chinese");
        langNames.put("ru", "Russian");
        langNames.put("ar", "Arabic");
        langNames.put("pt", "Portuguese");
        langNames.put("hi", "Hindi");
        langNames.put("tr", "Turkish");
        langNames.put("sv", "Swedish");
        langNames.put("nl", "Dutch");
        return langNames.getOrDefault(langCode, langCode);
    }

    /**
     * Null means a miss, whether the text was never cached or it is cached without a translation
     * into that language.
     */
    private String getFromCache(String text, String targetLanguage) {
        Map<String, String> langCache = translationCache.get(text);
        if (langCache != null) {
            return langCache.get(targetLanguage);
        }
        return null;
    }

    /**
     * When the number of cached texts reaches cacheSize, one whole text entry, with all its
     * languages, is dropped before the insert. It is whichever key the iterator yields first,
     * which in a ConcurrentHashMap follows hash layout rather than insertion order. With cacheSize
     * 1000 and 1000 texts stored, adding a new text removes one and ends at 1000.
     */
    private void addToCache(String text, String targetLanguage, String translation) {
        if (translationCache.size() >= cacheSize) {
            String keyToRemove = translationCache.keySet().iterator().next();
            translationCache.remove(keyToRemove);
        }
        // The inner per-language map is created on the first translation of a given text. Translations
        // of one text into several languages may be added at once.
        translationCache.computeIfAbsent(text, k -> new ConcurrentHashMap<>()).put(targetLanguage, translation);
    }

    /**
     * Strips legacy Minecraft formatting codes—both §X section-sign codes and &X ampersand
     * shorthand codes—from a message string, so a clean string is sent to translation APIs.
     */
    private String stripFormatting(String input) {
        // Removes every format code anywhere in the string, not just leading ones.
        return CHAT_FORMAT_PATTERN.matcher(input).replaceAll("");
    }

    // Matches a leading "<...> :" plugin meta prefix (optionally followed by "&gt;").
    // Anchored to start-of-string (^) so only the prefix at the beginning is trimmed.
    private static final Pattern PLUGIN_META_PATTERN = Pattern.compile(
        "^<[^>]+>\\s*:(?:&gt;)?\\s*");

    // ════════════════════════════════════════════════════════════════════════
    //  GUI
    // ════════════════════════════════════════════════════════════════════════

    private void openLanguageSelector(Player player) {
        // Reopens on the stored page, or page 0 on a first visit.
        openLanguageSelector(player, playerPage.getOrDefault(player.getUniqueId(), 0));
    }

    /**
     * Builds a fresh inventory each time: every slot gets the filler item, language items go on
     * top, then the toggle and, for admins, the service book. The page is stored first so that
     * clicks are mapped against it.
     */
    private void openLanguageSelector(Player player, int page) {
        playerPage.put(player.getUniqueId(), page);
        // The holder is null, so the inventory is not tied to a block or entity.
        Inventory inventory = Bukkit.createInventory(null, inventorySize, inventoryTitle);
        ItemStack fillItem = new ItemStack(fillMaterial);
        ItemMeta fillMeta = fillItem.getItemMeta();
        fillMeta.setDisplayName(" ");
        fillItem.setItemMeta(fillMeta);
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, fillItem);

        // Get all languages, filter by permission
        List<LanguageOption> allLanguages = getLanguageOptions();
        List<LanguageOption> accessible = new ArrayList<>();
        for (LanguageOption lang : allLanguages) {
            // An empty or absent permission means the language is shown to everyone.
            if (lang.permission != null && !lang.permission.isEmpty()) {
                if (!player.hasPermission(lang.permission)) continue;
            }
            accessible.add(lang);
        }

        if (paginationEnabled) {
            // ── Paginated layout ─────────────────────────────────────────────────
            // Collect the slot indices that are NOT reserved for the navigation,
            // toggle and service items.
            Set<Integer> reservedSlots = new HashSet<>();
            // Paging uses the slots of the first gui.page-size-rows rows, minus the reserved
            // control slots. With size 54 and 4 rows the controls sit at 53, 45 and 49, all beyond
            // slot 35, so slots 0 to 35 hold 36 languages per page and page 1 starts at language
            // 36.
            reservedSlots.add(nextPageSlot);
            reservedSlots.add(prevPageSlot);
            reservedSlots.add(inventorySize - 5);      // toggle button
            reservedSlots.add(inventorySize - 9);      // service info button (admin)
            // Only use the first gui.page-size-rows rows for language items
            int maxSafeSlot = config.getInt("gui.page-size-rows", 4) * 9;
            List<Integer> safeSlots = new ArrayList<>();
            for (int s = 0; s < maxSafeSlot; s++) {
                if (!reservedSlots.contains(s)) safeSlots.add(s);
            }
            int pageSize = safeSlots.size();
            int fromIndex = page * pageSize;
            int toIndex = Math.min(fromIndex + pageSize, accessible.size());

            // subList needs fromIndex no greater than accessible.size(). Pages advance through the
            // next arrow, which appears only when more languages follow.
            List<LanguageOption> pageLanguages = accessible.subList(fromIndex, toIndex);
            for (int i = 0; i < pageLanguages.size(); i++) {
                // Languages fill the free slots in order; their configured slots are not used in
                // this layout.
                int slot = safeSlots.get(i);
                inventory.setItem(slot, buildLanguageItem(pageLanguages.get(i)));
            }

            // Next page arrow — only if there are more languages
            if (toIndex < accessible.size()) {
                // The arrow appears only while languages remain past this page. Its lore shows the
                // 1-based number of the next page, page + 2.
                ItemStack next = new ItemStack(Material.ARROW);
                ItemMeta nm = next.getItemMeta();
                nm.setDisplayName(ChatColor.GREEN + "Next Page >>");
                nm.setLore(Collections.singletonList(ChatColor.GRAY + "Page " + (page + 2)));
                next.setItemMeta(nm);
                inventory.setItem(nextPageSlot, next);
            }

            // Previous page arrow — only if not on first page
            if (page > 0) {
                // Shown from the second page on. Its lore gives the previous page in 1-based
                // terms, which equals page.
                ItemStack prev = new ItemStack(Material.ARROW);
                ItemMeta pm = prev.getItemMeta();
                pm.setDisplayName(ChatColor.RED + "<< Previous Page");
                pm.setLore(Collections.singletonList(ChatColor.GRAY + "Page " + page));
                prev.setItemMeta(pm);
                inventory.setItem(prevPageSlot, prev);
            }
        } else {
            // ── Single-page layout using each language's configured slot ─────────
            for (LanguageOption lang : accessible) {
                // Without paging, each language sits at its configured slot, but only above the
                // bottom row: with 54 slots, slot 45 and higher are skipped so the controls are
                // not covered.
                if (lang.slot < inventorySize - 9) {
                    inventory.setItem(lang.slot, buildLanguageItem(lang));
                }
            }
        }

        // Toggle button (always near bottom)
        boolean isEnabled = translationEnabled.getOrDefault(player.getUniqueId(), true);
        // Goes at the fifth slot from the end (49 for 54 slots). Its dye type is also what
        // onInventoryClick checks to recognise a toggle click.
        ItemStack toggleItem = new ItemStack(isEnabled ? Material.LIME_DYE : Material.RED_DYE);
        ItemMeta toggleMeta = toggleItem.getItemMeta();
        toggleMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', isEnabled ? "&aTranslation: &lENABLED" : "&cTranslation: &lDISABLED"));
        List<String> toggleLore = new ArrayList<>();
        toggleLore.add("");
        toggleLore.add(ChatColor.YELLOW + "Click to " + (isEnabled ? "disable" : "enable") + " translation");
        toggleMeta.setLore(toggleLore);
        toggleItem.setItemMeta(toggleMeta);
        inventory.setItem(inventorySize - 5, toggleItem);

        // Service info (admin only)
        if (player.hasPermission("chattranslator.admin")) {
            ItemStack serviceItem = new ItemStack(Material.BOOK);
            ItemMeta serviceMeta = serviceItem.getItemMeta();
            serviceMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6Translation Service"));
            List<String> serviceLore = new ArrayList<>();
            serviceLore.add(ChatColor.GRAY + "Current service: " + translationService);
            serviceLore.add("");
            if (player.hasPermission("chattranslator.service.change")) {
                serviceLore.add(ChatColor.YELLOW + "Use /translate service <n>");
                serviceLore.add(ChatColor.YELLOW + "to change the service");
            }
            serviceMeta.setLore(serviceLore);
            serviceItem.setItemMeta(serviceMeta);
            inventory.setItem(inventorySize - 9, serviceItem);
        }

        player.openInventory(inventory);
    }

    /**
     * Builds the ItemStack for a language option (normal or player-head).
     */
    private ItemStack buildLanguageItem(LanguageOption lang) {
        // A non-empty head texture takes priority over the material. The value is Base64 text
        // holding JSON; the skin URL is cut out after the url key and set on a new profile with a
        // random UUID.
        ItemStack item;
        if (lang.headTexture != null && !lang.headTexture.isEmpty()) {
            item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            try {
                String decoded = new String(Base64.getDecoder().decode(lang.headTexture));
                // indexOf finds the url key together with its opening quote, and adding 7 skips
                // those seven characters so urlStart points at the URL itself; the URL ends at the
                // next double quote.
                int urlStart = decoded.indexOf("\"url\":\"") + 7;
                int urlEnd = decoded.indexOf("\"", urlStart);
                String skinUrl = decoded.substring(urlStart, urlEnd);
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(new URL(skinUrl));
                profile.setTextures(textures);
                meta.setOwnerProfile(profile);
            } catch (Exception e) {
                // A bad texture is only logged. The item stays a default player head but still
                // gets its name and lore below.
                getLogger().warning("Invalid head-texture for language '" + lang.code + "': " + e.getMessage());
            }
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Language Code: " + lang.code);
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click to select this language");
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', lang.displayName));
            meta.setLore(lore);
            item.setItemMeta(meta);
        } else {
            item = new ItemStack(lang.material);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', lang.displayName));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Language Code: " + lang.code);
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click to select this language");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        // The GUI is recognised by its title alone, so any view with the same title is treated as
        // the selector. From here on every click in that view is cancelled, including clicks in
        // the player's own inventory, so no item can be moved.
        if (!event.getView().getTitle().equals(inventoryTitle)) return;
        event.setCancelled(true);
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        // The raw slot numbers the GUI's slots first, so a click in the player's own inventory
        // below it matches no GUI slot.
        int slot = event.getRawSlot();
        // The page stored when the GUI was opened, used to map a slot back to a language.
        int currentPage = playerPage.getOrDefault(player.getUniqueId(), 0);

        // Toggle button
        if (slot == inventorySize - 5 && (clickedItem.getType() == Material.LIME_DYE || clickedItem.getType() == Material.RED_DYE)) {
            // After toggling, the GUI is rebuilt on the same page so the dye and its text match
            // the new state.
            toggleTranslation(player);
            player.closeInventory();
            openLanguageSelector(player, currentPage);
            return;
        }

        // Navigation buttons
        if (paginationEnabled && slot == nextPageSlot && clickedItem.getType() == Material.ARROW) {
            // The arrow type check keeps a filler pane in that slot from turning pages; the arrow
            // exists only when a next page does.
            openLanguageSelector(player, currentPage + 1);
            return;
        }
        if (paginationEnabled && slot == prevPageSlot && clickedItem.getType() == Material.ARROW && currentPage > 0) {
            openLanguageSelector(player, currentPage - 1);
            return;
        }

        // Language slot
        List<LanguageOption> allLanguages = getLanguageOptions();
        // The accessible list must be built exactly as in openLanguageSelector, since the clicked
        // slot is mapped into it by position.
        List<LanguageOption> accessible = new ArrayList<>();
        for (LanguageOption lang : allLanguages) {
            if (lang.permission != null && !lang.permission.isEmpty()) {
                if (!player.hasPermission(lang.permission)) continue;
            }
            accessible.add(lang);
        }

        LanguageOption clicked = null;
        // Without paging, the slot is compared with each language's configured slot; when two
        // languages share a slot, the first in the list wins.
        if (!paginationEnabled) {
            for (LanguageOption lang : accessible) {
                if (slot == lang.slot) { clicked = lang; break; }
            }
        } else {
            // Recomputes the same safe slot list as openLanguageSelector; the two must agree for a
            // slot to map to the language shown there. In the 36-per-page example, slot 5 on page
            // 1 maps to index 36 + 5 = 41.
            Set<Integer> reservedSlots = new HashSet<>();
            reservedSlots.add(nextPageSlot);
            reservedSlots.add(prevPageSlot);
            reservedSlots.add(inventorySize - 5);
            reservedSlots.add(inventorySize - 9);
            int maxSafeSlot = config.getInt("gui.page-size-rows", 4) * 9;
            List<Integer> safeSlots = new ArrayList<>();
            for (int s = 0; s < maxSafeSlot; s++) {
                if (!reservedSlots.contains(s)) safeSlots.add(s);
            }
            int pageSize = safeSlots.size();
            int fromIndex = currentPage * pageSize;
            // A slot outside the list, such as a control or a lower filler row, gives -1 and
            // selects nothing. A free slot past the last language on the page also selects
            // nothing.
            int posInPage = safeSlots.indexOf(slot);
            if (posInPage >= 0) {
                int langIndex = fromIndex + posInPage;
                if (langIndex < accessible.size()) clicked = accessible.get(langIndex);
            }
        }

        // A choice updates memory and the database, then the permission nodes, then confirms and
        // closes the GUI.
        if (clicked != null) {
            playerLanguages.put(player.getUniqueId(), clicked.code);
            savePlayerLanguage(player.getUniqueId(), clicked.code);

            // Sync language-scoped permission nodes so external plugins can read them
            syncLanguagePermissions(player, clicked.code, accessible);

            String displayName = ChatColor.translateAlternateColorCodes('&', clicked.displayName);
            // The colorized display name replaces %language% in the confirmation.
            player.sendMessage(msg("language-selected", "language", displayName));
            player.closeInventory();
        }
    }

    /**
     * Reads language options from config. Supports an optional "head-texture" field
     * (Base64 texture value) which renders a PLAYER_HEAD with that skin instead of
     * the regular material.
     *
     * Config example:
     *   languages:
     *     en:
     *       code: en
     *       display-name: "&b&lEnglish"
     *       material: LIGHT_BLUE_WOOL
     *       slot: 10
     *       head-texture: "ewogICJ0aW1lc3RhbXAiOi..."   # optional
     */
    private List<LanguageOption> getLanguageOptions() {
        // Rebuilt from the config on every call, so changes from a reload show at the next GUI
        // open or click.
        List<LanguageOption> languages = new ArrayList<>();
        if (config.contains("languages")) {
            for (String key : config.getConfigurationSection("languages").getKeys(false)) {
                String path = "languages." + key;
                // The section key is the default for both code and display name, and slot defaults
                // to 10. An unknown material name becomes STONE, as does the material of a
                // head-textured entry, which buildLanguageItem does not use.
                String code        = config.getString(path + ".code", key);
                String displayName = config.getString(path + ".display-name", key);
                int    slot        = config.getInt(path + ".slot", 10);
                String headTexture = config.getString(path + ".head-texture", null);
                String permission  = config.getString(path + ".permission", "");
                Material material; // regular material (unused when headTexture is set)
                if (headTexture == null || headTexture.isEmpty()) {
                    String matStr  = config.getString(path + ".material", "STONE");
                    Material parsed = Material.matchMaterial(matStr);
                    material = (parsed != null) ? parsed : Material.STONE;
                } else {
                    material = Material.STONE;
                }
                languages.add(new LanguageOption(code, displayName, material, slot, headTexture, permission));
            }
        } else {
            // Built-in set used when the config has no languages section: 15 languages with the
            // same codes getLanguageName knows, laid out in rows starting at slots 10, 19 and 28.
            languages.add(new LanguageOption("en", "&b&lEnglish",  Material.LIGHT_BLUE_WOOL,  10, null, ""));
            languages.add(new LanguageOption("es", "&6&lSpanish",  Material.YELLOW_WOOL,      11, null, ""));
            languages.add(new LanguageOption("fr", "&9&lFrench",   Material.BLUE_WOOL,        12, null, ""));
            languages.add(new LanguageOption("de", "&8&lGerman",   Material.BLACK_WOOL,       13, null, ""));
            languages.add(new LanguageOption("it", "&a&lItalian",  Material.GREEN_WOOL,       14, null, ""));
            languages.add(new LanguageOption("ja", "&d&lJapanese", Material.PINK_WOOL,        19, null, ""));
            languages.add(new LanguageOption("ko", "&f&lKorean",   Material.WHITE_WOOL,       20, null, ""));
            languages.add(new LanguageOption("zh", "&c&lChinese",  Material.RED_WOOL,         21, null, ""));
            languages.add(new LanguageOption("ru", "&7&lRussian",  Material.LIGHT_GRAY_WOOL,  22, null, ""));
            languages.add(new LanguageOption("ar", "&e&lArabic",   Material.ORANGE_WOOL,      23, null, ""));
            languages.add(new LanguageOption("pt", "&3&lPortuguese",Material.CYAN_WOOL,       28, null, ""));
            languages.add(new LanguageOption("hi", "&5&lHindi",    Material.PURPLE_WOOL,      29, null, ""));
            languages.add(new LanguageOption("tr", "&c&lTurkish",  Material.RED_CONCRETE,     30, null, ""));
            languages.add(new LanguageOption("sv", "&b&lSwedish",  Material.LIGHT_BLUE_CONCRETE, 31, null, ""));
            languages.add(new LanguageOption("nl", "&6&lDutch",    Material.ORANGE_CONCRETE,  32, null, ""));
        }
        return languages;
    }

    /**
     * Grants (or revokes) the permission node {@code chattranslator.languageselected.<code>}
     * for each language, set only for the selected one.
     *
     * If LuckPerms is present the change is made through the LP API;
     * otherwise a Bukkit permission attachment is used as a fallback.
     */
    private void syncLanguagePermissions(Player player, String selectedCode,
                                         List<LanguageOption> allLangs) {
        // allLangs is the list of languages this player can access, so nodes are set only for
        // those codes.
        if (luckPermsHook != null) {
            List<String> codes = new ArrayList<>();
            for (LanguageOption lang : allLangs) codes.add(lang.code);
            luckPermsHook.syncLanguagePermissions(player, selectedCode, codes);
        } else {
            // Fallback: Bukkit permission attachment (valid only for this session). The attachments
            // of an earlier choice are removed first, so they do not pile up.
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                // Every attachment owned by this plugin on the player is removed, whatever node it
                // carries.
                if (info.getAttachment() != null && info.getAttachment().getPlugin() == this) info.getAttachment().remove();
            }
            for (LanguageOption lang : allLangs) {
                String node = "chattranslator.languageselected." + lang.code;
                // One attachment per language: true for the chosen code, false for the rest.
                // Choosing fr among en, es and fr sets chattranslator.languageselected.fr true and
                // the en and es nodes false.
                player.addAttachment(this, node, lang.code.equals(selectedCode));
            }
        }
    }

    /**
     * One selector entry. code is what gets stored and sent to the services, displayName uses &
     * codes, slot applies only when paging is off, and an empty permission means no restriction.
     */
    private static class LanguageOption {
        String code, displayName, headTexture, permission;
        Material material; int slot;
        LanguageOption(String code, String displayName, Material material, int slot,
                       String headTexture, String permission) {
            this.code = code; this.displayName = displayName; this.material = material;
            this.slot = slot; this.headTexture = headTexture; this.permission = permission;
        }
    }
}
