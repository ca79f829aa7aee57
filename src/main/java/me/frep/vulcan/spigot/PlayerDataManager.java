package me.frep.vulcan.spigot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/** The data of every online player. */
public class PlayerDataManager {

    private final Map<Player, PlayerData> players = new ConcurrentHashMap<>();

    public PlayerData add(final Player player) {
        // computeIfAbsent keeps an existing entry, so adding a player twice returns the same data.
        return players.computeIfAbsent(player, PlayerData::new);
    }

    public void remove(final Player player) {
        players.remove(player);
    }

    /** [0] Player: their data, or null when they are not online. */
    public PlayerData getPlayerData(final Object... args) {
        // Only the first argument is read, cast to Player.
        return players.get((Player) args[0]);
    }
}
