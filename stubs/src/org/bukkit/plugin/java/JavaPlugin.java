// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private FileConfiguration config;

    /** Called by the stand-in server after it loads the plug-in; each log line is printed and kept in log. */
    public final void init(Server server, String name, File dataFolder, URLClassLoader loader, Collection<String> commandNames, List<String> log) {
        this.server = server;
        this.name = name;
        this.loader = loader;
        this.dataFolder = dataFolder;
        for (String command : commandNames) commands.put(command, new PluginCommand(command, this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                System.out.println(line);
                log.add(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public Server getServer() { return server; }

    public String getName() { return name; }

    public Logger getLogger() { return logger; }

    public File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies config.yml out of the plug-in's jar into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, which also sets the jar's config.yml as defaults, this reads only the data
     * folder's file. Keys missing from that file then give the caller's default.
     */
    public void reloadConfig() {
        config = new FileConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config = FileConfiguration.load(file);
        } catch (IOException | YAMLException | ClassCastException e) {
            logger.severe("Cannot load " + file + ": " + e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
