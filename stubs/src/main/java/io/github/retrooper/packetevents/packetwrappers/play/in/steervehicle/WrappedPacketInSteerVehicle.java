// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.steervehicle;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInSteerVehicle extends WrappedPacket {

    public WrappedPacketInSteerVehicle(final NMSPacket packet) {
        super(packet);
    }

    /** Sideways input. */
    public float getSideValue(final Object... args) {
        return read("sideways");
    }

    /** Forward input. */
    public float getForwardValue(final Object... args) {
        return read("forward");
    }
}
