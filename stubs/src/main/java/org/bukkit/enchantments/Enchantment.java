// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.enchantments;

public enum Enchantment {
    DEPTH_STRIDER, SOUL_SPEED
}
