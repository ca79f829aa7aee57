// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    CommandSender getConsoleSender();

    /** The server's version, e.g. "1.8.8-R0.1-SNAPSHOT". */
    String getBukkitVersion();

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();
}
