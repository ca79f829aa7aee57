// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.out.entityvelocity;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketOutEntityVelocity extends WrappedPacket {

    public WrappedPacketOutEntityVelocity(final NMSPacket packet) {
        super(packet);
    }

    public int getEntityId() {
        return read("entityId");
    }

    public double getVelocityX() {
        return read("x");
    }

    public double getVelocityY() {
        return read("y");
    }

    public double getVelocityZ() {
        return read("z");
    }
}
