// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.transaction;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInTransaction extends WrappedPacket {

    public WrappedPacketInTransaction(final NMSPacket packet) {
        super(packet);
    }

    /** The action number being answered. */
    public int getActionNumber(final Object... args) {
        return read("id");
    }
}
