// Stand-in for a Minecraft server (Bukkit/Spigot/Paper, and Folia in its Folia mode), which no registry serves.
// It does the host's part for the plug-ins it loads, and its console lets one person play several players.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays the Minecraft server's part for plug-ins in one process. load reads each plugin.yml and
 * builds the plug-in through its own class loader, and start enables the plug-ins in soft-depend
 * order. step turns each console line into a join, chat, click, command or stop, and plug-in code
 * runs through the scheduler's runAndWait.
 */
public class StandInServer implements Server {
    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    /** Loads a plug-in's own package from its jar or folder first, and hides Folia's marker outside Folia mode. */
    private static class PluginClassLoader extends URLClassLoader {
        private final boolean folia;
        private String ownPackage;

        PluginClassLoader(URL location, boolean folia) {
            super(new URL[] {location}, StandInServer.class.getClassLoader());
            this.folia = folia;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Plug-ins can only tell Folia mode by whether this class can be found, so outside
            // Folia mode a lookup fails as it would on a server without Folia.
            if (!folia && name.equals(FOLIA_MARKER)) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> own = findLoadedClass(name);
                if (own == null && ownPackage != null && name.startsWith(ownPackage) && findResource(name.replace('.', '/') + ".class") != null) {
                    own = findClass(name);
                }
                return own != null ? own : super.loadClass(name, resolve);
            }
        }
    }

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<JavaPlugin, List<String>> softDepends = new LinkedHashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PermissionAttachment> consolePermissions = new ConcurrentHashMap<>();
    private final boolean folia;
    private volatile boolean running = true;
    /** Every line the plug-ins log, and every message to the console. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[Console] " + message);
            log.add("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    /** folder is the server's folder: each plug-in gets folder/plugins/&lt;name&gt;/ as its data folder. */
    public StandInServer(File folder, boolean folia) {
        this.folder = folder;
        this.folia = folia;
        Bukkit.setServer(this, scheduler);
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    /** Folia's async scheduler. */
    public AsyncScheduler getAsyncScheduler() { return new AsyncScheduler(); }

    /** Loads the plug-in in a jar or folder through its plugin.yml: main, commands, permissions, softdepend. */
    @SuppressWarnings("unchecked")
    public void load(Path location) throws IOException, ReflectiveOperationException {
        PluginClassLoader loader = new PluginClassLoader(location.toUri().toURL(), folia);
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        String main = (String) description.get("main");
        loader.ownPackage = main.substring(0, main.lastIndexOf('.') + 1);
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
            .forEach((node, permission) -> pluginManager.permissionDefaults.put(node, String.valueOf(permission.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, declared.keySet(), log);
        pluginManager.addPlugin(name, plugin);
        for (String command : declared.keySet()) commands.put(command, plugin.getCommand(command));
        softDepends.put(plugin, (List<String>) description.getOrDefault("softdepend", List.of()));
    }

    /** Enables the loaded plug-ins on the main thread, each after those it soft-depends on. */
    public void start() {
        List<JavaPlugin> pending = new ArrayList<>(softDepends.keySet());
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream()
                .filter(p -> softDepends.get(p).stream().noneMatch(d -> pending.stream().anyMatch(q -> q.getName().equals(d))))
                .findFirst().orElse(pending.get(0));
            pending.remove(next);
            System.out.println("[Server] Enabling " + next.getName());
            try {
                scheduler.runAndWait(next::onEnable);
                enabled.add(next);
            } catch (RuntimeException e) {
                System.out.println("[SEVERE] Error occurred while enabling " + next.getName());
                e.printStackTrace();
            }
        }
    }

    public void stop() throws InterruptedException {
        if (!running) return;
        running = false;
        System.out.println("[Server] Stopping the server");
        for (int i = enabled.size() - 1; i >= 0; i--) scheduler.runAndWait(enabled.get(i)::onDisable);
        scheduler.shutdown();
    }

    public Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    public Player onlinePlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public void join(String name, boolean op) {
        Player player = new Player(name, op, pluginManager.permissionDefaults);
        players.put(name, player);
        System.out.println("[Server] " + name + " joined the game" + (op ? " (op)" : ""));
        scheduler.runAndWait(() -> pluginManager.callEvent(new PlayerJoinEvent(player)));
    }

    /** A command line without its slash, run on the main thread as plugin.yml declares it. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // Only a declared command name is found, lowercased. Unlike Bukkit, an alias or a
        // plugin:command name gives Unknown command, and the command's permission from plugin.yml
        // is not tested before its executor runs.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        scheduler.runAndWait(() -> {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                // Bukkit sends the usage text from plugin.yml here when there is one, while this
                // stub always sends Usage: /name.
                sender.sendMessage("Usage: /" + command.getName());
            }
        });
    }

    /** A chat line, as an AsyncPlayerChatEvent off the main thread, then delivered unless cancelled. */
    public void chat(Player sender, String message) {
        AsyncPlayerChatEvent event = pluginManager.callEvent(
            new AsyncPlayerChatEvent(sender, message, new HashSet<>(players.values())));
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), sender.getDisplayName(), event.getMessage());
        System.out.println("[Chat] " + line);
        for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
    }

    /**
     * A click on a raw slot of the player's open view: the opened inventory's slots, then the player's
     * own 36. An uncancelled click takes the item out.
     */
    public void click(Player player, int slot) {
        InventoryView view = player.getOpenView();
        if (view == null) {
            System.out.println("[Server] " + player.getName() + " has no inventory open");
            return;
        }
        scheduler.runAndWait(() -> {
            InventoryClickEvent event = pluginManager.callEvent(new InventoryClickEvent(player, view, slot));
            if (!event.isCancelled() && event.getCurrentItem() != null) {
                System.out.println("[" + player.getName() + "] took " + event.getCurrentItem());
                event.getClickedInventory().setItem(event.getSlot(), null);
            }
        });
    }

    /**
     * One console step: join NAME [op] | quit NAME | NAME: chat line or /command | click NAME SLOT
     * | give NAME MATERIAL | perm NAME NODE [true|false|unset] | sleep MILLISECONDS | stop | any other line: a console command.
     */
    public void step(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        if (words[0].endsWith(":") && words[0].length() > 1) {
            Player player = player(words[0].substring(0, words[0].length() - 1));
            String text = line.substring(line.indexOf(':') + 1).trim();
            if (text.startsWith("/")) {
                dispatch(player, text.substring(1));
            } else {
                chat(player, text);
            }
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> {
                players.remove(words[1]).quit();
                System.out.println("[Server] " + words[1] + " left the game");
            }
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase())));
            case "perm" -> {
                PermissionAttachment attachment = consolePermissions.computeIfAbsent(words[1], n -> player(n).addAttachment(null));
                if (words.length > 3 && words[3].equals("unset")) {
                    attachment.unsetPermission(words[2]);
                } else {
                    attachment.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                }
            }
            case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
            case "stop" -> stop();
            default -> dispatch(console, line);
        }
    }

    /** Arguments: [--folia] then each plug-in's jar or folder. The working directory is the server's folder. */
    public static void main(String[] args) throws Exception {
        boolean folia = args.length > 0 && args[0].equals("--folia");
        StandInServer server = new StandInServer(new File("."), folia);
        for (int i = folia ? 1 : 0; i < args.length; i++) server.load(Path.of(args[i]));
        server.start();
        System.out.println("[Server] Ready" + (folia ? " (Folia mode)" : "") + ". Steps: join NAME [op], quit NAME, NAME: text or /command,"
            + " click NAME SLOT, give NAME MATERIAL, perm NAME NODE [true|false|unset], sleep MS, a console command, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                server.step(line);
            } catch (RuntimeException e) {
                System.out.println("[Server] " + line + ": " + e);
            }
        }
        server.stop();
    }
}
