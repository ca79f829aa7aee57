// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {

    Material getType();

    int getX();

    int getY();

    int getZ();

    /** The face of this block that touches the given neighbour, or null when they are not neighbours. */
    BlockFace getFace(Block block);
}
