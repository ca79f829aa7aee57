// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.blockplace;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInBlockPlace extends WrappedPacket {

    public WrappedPacketInBlockPlace(final NMSPacket packet) {
        super(packet);
    }

    /** Block X (-1 with Z -1 when no block was clicked: an item use). */
    public int getX(final Object... args) {
        return read("x");
    }

    /** Block Y. */
    public int getY(final Object... args) {
        return read("y");
    }

    /** Block Z. */
    public int getZ(final Object... args) {
        return read("z");
    }

    /** The clicked face: 0 bottom, 1 top, 2-5 sides, 255 none. */
    public int getDirection(final Object... args) {
        return read("face");
    }
}
