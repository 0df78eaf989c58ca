// Bukkit API stand-in: see README.md.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
    private Server server;
    private File configFile;
    private URL defaultConfig;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    public final void init(Server server, File dataFolder, URL defaultConfig, Map<String, PluginCommand> commands) {
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        this.defaultConfig = defaultConfig;
        this.commands = commands;
    }

    public void onEnable() {}

    public Server getServer() { return server; }

    /**
     * Bukkit's plugin logger prefixes the plugin name; this one does not.
     */
    public Logger getLogger() { return Logger.getLogger(getClass().getName()); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try (InputStream in = new FileInputStream(configFile)) {
            // Unlike Bukkit, a missing file throws, and the bundled config.yml is not applied as
            // defaults.
            config = new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        try (InputStream in = defaultConfig.openStream()) {
            if (!configFile.exists()) Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PluginCommand getCommand(String name) { return commands.get(name); }
}
