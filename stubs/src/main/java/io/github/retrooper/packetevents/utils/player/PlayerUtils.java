// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.utils.player;

import io.github.retrooper.packetevents.packetwrappers.SendableWrapper;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import org.bukkit.entity.Player;

public final class PlayerUtils {

    private final Map<Player, ClientVersion> versions = new WeakHashMap<>();
    private BiConsumer<Player, SendableWrapper> channel = (player, packet) -> { };

    /** The version the player's client announced on login. */
    public ClientVersion getClientVersion(final Player player) {
        return versions.getOrDefault(player, ClientVersion.UNRESOLVED);
    }

    public void setClientVersion(final Player player, final ClientVersion version) {
        versions.put(player, version);
    }

    public void sendPacket(final Player player, final SendableWrapper packet) {
        // Packets are dropped until setChannel is called; packetevents sends them to the player.
        channel.accept(player, packet);
    }

    /** Where sent packets go: the server's connection to its players. */
    public void setChannel(final BiConsumer<Player, SendableWrapper> channel) {
        this.channel = channel;
    }
}
