// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents;

import io.github.retrooper.packetevents.event.PacketListenerAbstract;
import io.github.retrooper.packetevents.event.impl.PacketPlayReceiveEvent;
import io.github.retrooper.packetevents.event.impl.PacketPlaySendEvent;
import io.github.retrooper.packetevents.utils.player.PlayerUtils;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketEvents {

    private static final PacketEvents INSTANCE = new PacketEvents();

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();
    private final PlayerUtils playerUtils = new PlayerUtils();

    public static PacketEvents get() {
        return INSTANCE;
    }

    public void registerListener(final PacketListenerAbstract listener) {
        listeners.add(listener);
    }

    public PlayerUtils getPlayerUtils() {
        return playerUtils;
    }

    /** Hands a packet the client sent to every listener (called by the server's network side). */
    public void callReceive(final PacketPlayReceiveEvent event) {
        listeners.forEach(listener -> listener.onPacketPlayReceive(event));
    }

    /** Hands a packet the server is sending to every listener. */
    public void callSend(final PacketPlaySendEvent event) {
        listeners.forEach(listener -> listener.onPacketPlaySend(event));
    }

    /** Drops the listeners (the server unloads the plugins). */
    public void terminate() {
        listeners.clear();
    }
}
