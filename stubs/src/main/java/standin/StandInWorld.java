// Part of the server stand-in: the Minecraft server's part, reduced to what the plugin asks about.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/** A world of blocks the script sets (air elsewhere) and the entities in it. */
public class StandInWorld implements World {

    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public StandInWorld(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(final int x, final int y, final int z) {
        return new StandInBlock(x, y, z);
    }

    public void setType(final int x, final int y, final int z, final Material type) {
        if (type == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), type);
        }
    }

    /** Every chunk with a block set is loaded, and so is the spawn chunk. */
    @Override
    public boolean isChunkLoaded(final int chunkX, final int chunkZ) {
        return chunkX == 0 && chunkZ == 0 || blocks.keySet().stream().anyMatch(key -> key.get(0) >> 4 == chunkX && key.get(2) >> 4 == chunkZ);
    }

    @Override
    public List<Entity> getEntities() {
        // Hands out the stored list itself, so callers see later changes and can alter it, unlike
        // Bukkit, which returns a new list each call.
        return entities;
    }

    /** A block position; its type is read from the world each time. */
    private final class StandInBlock implements Block {

        private final int x;
        private final int y;
        private final int z;

        private StandInBlock(final int x, final int y, final int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public BlockFace getFace(final Block block) {
            for (final BlockFace face : BlockFace.values()) {
                if (x + face.getModX() == block.getX() && y + face.getModY() == block.getY() && z + face.getModZ() == block.getZ()) {
                    return face;
                }
            }
            return null;
        }
    }
}
