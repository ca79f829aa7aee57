// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.vehiclemove;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInVehicleMove extends WrappedPacket {

    public WrappedPacketInVehicleMove(final NMSPacket packet) {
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
