// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.configuration.file;

import java.util.Map;

/** Values read by dotted path ("checks.aim.g.max-buffer") from nested maps. */
public abstract class FileConfiguration {

    protected Map<?, ?> root = Map.of();

    public Object get(final String path) {
        Object node = root;
        for (final String part : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    public double getDouble(final String path, final double def) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public int getInt(final String path, final int def) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(final String path, final boolean def) {
        final Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(final String path, final String def) {
        final Object value = get(path);
        return value == null ? def : value.toString();
    }
}
