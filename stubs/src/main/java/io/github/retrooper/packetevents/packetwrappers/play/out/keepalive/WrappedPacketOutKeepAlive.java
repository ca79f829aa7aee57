// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.out.keepalive;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketOutKeepAlive extends WrappedPacket {

    public WrappedPacketOutKeepAlive(final NMSPacket packet) {
        super(packet);
    }

    public long getId() {
        return read("id");
    }
}
