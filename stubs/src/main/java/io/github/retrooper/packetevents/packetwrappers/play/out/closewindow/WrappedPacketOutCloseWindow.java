// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.out.closewindow;

import io.github.retrooper.packetevents.packettype.PacketType;
import io.github.retrooper.packetevents.packetwrappers.SendableWrapper;
import java.util.Map;

public class WrappedPacketOutCloseWindow implements SendableWrapper {

    private final int windowId;

    public WrappedPacketOutCloseWindow(final int windowId) {
        this.windowId = windowId;
    }

    @Override
    public byte getPacketId() {
        return PacketType.Play.Server.CLOSE_WINDOW;
    }

    @Override
    public Map<String, Object> getFields() {
        return Map.of("windowId", windowId);
    }
}
