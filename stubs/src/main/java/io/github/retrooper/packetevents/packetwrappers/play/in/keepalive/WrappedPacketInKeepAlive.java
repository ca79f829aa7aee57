// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.keepalive;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInKeepAlive extends WrappedPacket {

    public WrappedPacketInKeepAlive(final NMSPacket packet) {
        super(packet);
    }

    /** The keep-alive id being answered. */
    public long getId(final Object... args) {
        return read("id");
    }
}
