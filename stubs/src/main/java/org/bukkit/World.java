// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    List<Entity> getEntities();
}
