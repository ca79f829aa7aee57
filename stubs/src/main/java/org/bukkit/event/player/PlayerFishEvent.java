// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

import org.bukkit.entity.Entity;

public class PlayerFishEvent extends PlayerEvent {

    private final Entity caught;

    public PlayerFishEvent(final Player player, final Entity caught) {
        super(player);
        this.caught = caught;
    }

    /** The entity the hook caught, or null. */
    public Entity getCaught() {
        return caught;
    }
}
