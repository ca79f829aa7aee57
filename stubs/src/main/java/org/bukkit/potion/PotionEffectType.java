// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.potion;

/**
 * An enum of five; Bukkit's PotionEffectType is a class with many more types.
 */
public enum PotionEffectType {
    SPEED, JUMP, LEVITATION, SLOW_FALLING, DOLPHINS_GRACE
}
