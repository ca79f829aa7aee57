// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.blockplace;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInBlockPlace extends WrappedPacket {

    public WrappedPacketInBlockPlace(final NMSPacket packet) {
        super(packet);
    }

    /** Block X (-1 with Z -1 when no block was clicked: an item use). */
    public int Vulcan_d_4(final Object... args) {
        return read("x");
    }

    /** Block Y. */
    public int Vulcan_c_3(final Object... args) {
        return read("y");
    }

    /** Block Z. */
    public int Vulcan_b_5(final Object... args) {
        return read("z");
    }

    /** The clicked face: 0 bottom, 1 top, 2-5 sides, 255 none. */
    public int Vulcan_b_4(final Object... args) {
        return read("face");
    }
}
