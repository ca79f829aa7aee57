// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers;

import java.util.Map;

/** Reads the fields of a raw packet. */
public class WrappedPacket {

    protected final NMSPacket packet;

    public WrappedPacket(final NMSPacket packet) {
        this.packet = packet;
    }

    @SuppressWarnings("unchecked")
    protected <T> T read(final String field) {
        return (T) ((Map<String, Object>) packet.getRawNMSPacket()).get(field);
    }
}
