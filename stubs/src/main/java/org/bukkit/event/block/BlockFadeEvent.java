// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** A block turns into another by itself (farmland drying or trampled to dirt, ice melting). */
public class BlockFadeEvent extends Event {

    private final Block block;
    private final Material newType;

    public BlockFadeEvent(final Block block, final Material newType) {
        this.block = block;
        this.newType = newType;
    }

    public Block getBlock() {
        return block;
    }

    public Material getNewType() {
        return newType;
    }
}
