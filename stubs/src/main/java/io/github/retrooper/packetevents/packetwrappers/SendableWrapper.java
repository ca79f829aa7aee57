// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers;

import java.util.Map;

/** A packet the plugin builds and sends. */
public interface SendableWrapper {

    /** The packet id (PacketType.Play.Server) and its fields. */
    byte getPacketId();

    Map<String, Object> getFields();
}
