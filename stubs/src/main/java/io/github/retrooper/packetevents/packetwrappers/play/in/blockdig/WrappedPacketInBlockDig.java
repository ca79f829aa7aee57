// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.blockdig;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInBlockDig extends WrappedPacket {

    public WrappedPacketInBlockDig(final NMSPacket packet) {
        super(packet);
    }

    public PlayerDigType getDigType(final Object... args) {
        return read("digType");
    }

    /** Block X. */
    public int getX(final Object... args) {
        return read("x");
    }

    /** Block Z. */
    public int getZ(final Object... args) {
        return read("z");
    }

    public enum PlayerDigType {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM,
        SWAP_HELD_ITEMS, SWAP_ITEM_WITH_OFFHAND, UNKNOWN
    }
}
