// Stand-in for Bukkit's JavaPlugin (not the real API): the members StillShop calls. The stand-in
// server constructs it while loading its plugin.yml, and gives it plugins/<name>/, its logger and
// its commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.server.StandInServer;
import standin.server.YamlSection;

public abstract class JavaPlugin implements Plugin {

    private final StandInServer server = StandInServer.current();
    private final PluginDescriptionFile description = server.loading();
    private final File dataFolder = server.folder().resolve("plugins").resolve(description.getName()).toFile();
    private final Logger logger = server.logger(description.getName());
    private ConfigurationSection config;

    public void onEnable() {}

    public void onDisable() {}

    public final Server getServer() { return server; }

    public final PluginDescriptionFile getDescription() { return description; }

    public final File getDataFolder() { return dataFolder; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return server.command(name, this); }

    /** Writes the jar's config.yml to the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        // A jar with no config.yml is logged here; Bukkit's saveResource throws
        // IllegalArgumentException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException | NullPointerException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Only the data-folder file is read; Bukkit also sets the jar's config.yml as its defaults.
     */
    public void reloadConfig() { config = YamlSection.load(new File(dataFolder, "config.yml"), logger); }
}
