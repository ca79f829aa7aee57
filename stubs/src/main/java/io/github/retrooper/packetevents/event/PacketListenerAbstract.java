// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.event;

import io.github.retrooper.packetevents.event.impl.PacketPlayReceiveEvent;
import io.github.retrooper.packetevents.event.impl.PacketPlaySendEvent;

public abstract class PacketListenerAbstract {

    public void onPacketPlayReceive(final PacketPlayReceiveEvent event) {
    }

    public void onPacketPlaySend(final PacketPlaySendEvent event) {
    }
}
