// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(final Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        final Object loaded = new Yaml().load(reader);
        // Malformed YAML throws here, whereas Bukkit logs it and returns an empty configuration.
        if (loaded instanceof Map) {
            config.root = (Map<?, ?>) loaded;
        }
        return config;
    }
}
