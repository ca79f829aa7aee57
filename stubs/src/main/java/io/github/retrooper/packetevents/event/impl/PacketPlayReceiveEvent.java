// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.event.impl;

import io.github.retrooper.packetevents.event.PacketEvent;
import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import org.bukkit.entity.Player;

public class PacketPlayReceiveEvent extends PacketEvent {

    public PacketPlayReceiveEvent(final Player player, final NMSPacket packet, final byte packetId, final long timestamp) {
        super(player, packet, packetId, timestamp);
    }
}
