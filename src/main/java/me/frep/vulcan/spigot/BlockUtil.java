package me.frep.vulcan.spigot;

import java.util.EnumSet;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;

/** Tests on block types and placements. */
public final class BlockUtil {

    private static final Set<Material> CLIMBABLE = EnumSet.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING);
    private static final Set<Material> PLACEABLE_ON_LIQUID = EnumSet.of(Material.LILY_PAD);
    /** Blocks that are placed against others for reasons other than bridging. */
    private static final Set<Material> SCAFFOLD_EXEMPT = EnumSet.of(Material.SCAFFOLDING, Material.TORCH, Material.LADDER,
            Material.VINE, Material.WHITE_CARPET, Material.SNOW, Material.SLIME_BLOCK);

    private BlockUtil() {
    }

    public static boolean isClimbable(final Object... args) {
        // args[0] must be a Material, or null, which gives false.
        return CLIMBABLE.contains((Material) args[0]);
    }

    public static boolean isWater(final Object... args) {
        // Bubble columns count as water. isLiquid passes the same args, so it tests the same
        // element.
        return args[0] == Material.WATER || args[0] == Material.BUBBLE_COLUMN;
    }

    public static boolean isLiquid(final Object... args) {
        return isWater(args) || args[0] == Material.LAVA;
    }

    /** A block that may be placed against a liquid. */
    public static boolean isPlaceable(final Object... args) {
        return PLACEABLE_ON_LIQUID.contains((Material) args[0]);
    }

    /** A placed block the scaffold checks ignore. */
    public static boolean isExemptBlock(final Object... args) {
        return SCAFFOLD_EXEMPT.contains((Material) args[0]);
    }

    /** [0] BlockPlaceEvent: the block went just under the player's feet, against the side of a block of that level. */
    public static boolean isBridging(final Object... args) {
        final BlockPlaceEvent event = (BlockPlaceEvent) args[0];
        final Block placed = event.getBlockPlaced();
        final Location location = event.getPlayer().getLocation();
        // A player standing at y 64.0 needs the block at 63. The block it was placed against must
        // also be at 63, beside it rather than under it.
        return placed.getY() == (int) Math.floor(location.getY()) - 1 && event.getBlockAgainst().getY() == placed.getY();
    }
}
