// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    int getEntityId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    /** The entity this one rides, or null. */
    Entity getVehicle();

    float getFallDistance();
}
