// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (not Paper): data folder, logger,
// config.yml and the plugin.yml commands of one plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /**
     * Not in the real API: the stand-in host calls this once, before onEnable.
     */
    public final void init(Server server, String name, File dataFolder, Collection<String> commandNames) {
        this.server = server;
        this.dataFolder = dataFolder;
        // A plain named logger; Paper's plug-in logger prefixes each record with the plug-in's
        // name.
        this.logger = Logger.getLogger(name);
        for (String commandName : commandNames) {
            commands.put(commandName.toLowerCase(Locale.ROOT), new PluginCommand(commandName));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public PluginCommand getCommand(String name) {
        // A "plugin:command" name is not understood here, unlike Paper, which also looks that form
        // up.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Copies the jar's config.yml into the data folder unless a file is already there.
     */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) {
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (resource == null) {
                throw new IllegalArgumentException("config.yml is not in the plugin jar");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(resource, file.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml", exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // No defaults from the jar's config.yml are attached, unlike Paper's reloadConfig. Keys
        // missing from the file read as the getter's default.
        config = YamlConfiguration.loadConfiguration(configFile());
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile(), exception);
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }
}
