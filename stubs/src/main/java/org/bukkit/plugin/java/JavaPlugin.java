// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base class of a plugin: the server creates it from plugin.yml's main class and calls onEnable. */
public abstract class JavaPlugin implements Plugin {

    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /** The plugin's config.yml, as shipped in its jar. */
    public FileConfiguration getConfig() {
        if (config == null) {
            // Bukkit reads the data folder's config.yml; this reads only the jar's.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config = in == null ? new YamlConfiguration()
                        : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
