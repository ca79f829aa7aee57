// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.event;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import org.bukkit.entity.Player;

/** A packet going between the server and one player. */
public abstract class PacketEvent {

    private final Player player;
    private final NMSPacket packet;
    private final byte packetId;
    private final long timestamp;

    protected PacketEvent(final Player player, final NMSPacket packet, final byte packetId, final long timestamp) {
        this.player = player;
        this.packet = packet;
        this.packetId = packetId;
        this.timestamp = timestamp;
    }

    public Player getPlayer() {
        return player;
    }

    public NMSPacket getNMSPacket() {
        return packet;
    }

    /** One of the PacketType.Play constants. */
    public byte getPacketId() {
        return packetId;
    }

    /** When the packet went through the network, in ms. */
    public long getTimestamp() {
        return timestamp;
    }
}
