package me.frep.vulcan.spigot;

import org.bukkit.entity.Player;

public final class CheckUtil {

    private CheckUtil() {
    }

    /**
     * [0] key, [1] Player: the player's packets are offset in time (they came in a burst or after a lag spike),
     * so an attack and the next packet may have been sent further apart than they arrived.
     */
    public static boolean CalculateOffset(final Object... args) {
        // args[0] is not read.
        final PlayerData data = VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData((Player) args[1]);
        // This is true while either FAST or LAG_SPIKE is within its window.
        return data.getBlockProcessor().isInAny(new Object[]{new ExemptType[]{ExemptType.FAST, ExemptType.LAG_SPIKE}});
    }
}
