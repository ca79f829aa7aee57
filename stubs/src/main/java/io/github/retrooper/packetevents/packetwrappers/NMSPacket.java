// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers;

public class NMSPacket {

    private final Object raw;

    public NMSPacket(final Object raw) {
        this.raw = raw;
    }

    public Object getRawNMSPacket() {
        return raw;
    }

    /** The object this packet holds (a server event handed on as a packet). */
    public Object getBukkitEvent(final Object... args) {
        return raw;
    }
}
