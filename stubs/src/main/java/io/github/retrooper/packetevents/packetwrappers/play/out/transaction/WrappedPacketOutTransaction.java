// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.out.transaction;

import io.github.retrooper.packetevents.packettype.PacketType;
import io.github.retrooper.packetevents.packetwrappers.SendableWrapper;
import java.util.Map;

/** A window confirmation the client must answer with the same action number. */
public class WrappedPacketOutTransaction implements SendableWrapper {

    private final int windowId;
    private final short actionNumber;
    private final boolean accepted;

    public WrappedPacketOutTransaction(final int windowId, final short actionNumber, final boolean accepted) {
        this.windowId = windowId;
        this.actionNumber = actionNumber;
        this.accepted = accepted;
    }

    @Override
    public byte getPacketId() {
        return PacketType.Play.Server.TRANSACTION;
    }

    @Override
    public Map<String, Object> getFields() {
        return Map.of("windowId", windowId, "id", (int) actionNumber, "accepted", accepted);
    }
}
