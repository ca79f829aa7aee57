// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.event;

/** A class whose @EventHandler methods the server calls with the events they take. */
public interface Listener {
}
