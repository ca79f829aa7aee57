// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.out.position;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketOutPosition extends WrappedPacket {

    public WrappedPacketOutPosition(final NMSPacket packet) {
        super(packet);
    }

    public double getX() {
        return read("x");
    }

    public double getY() {
        return read("y");
    }

    public double getZ() {
        return read("z");
    }
}
