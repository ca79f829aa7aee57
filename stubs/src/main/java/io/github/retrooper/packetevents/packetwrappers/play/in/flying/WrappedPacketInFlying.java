// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.flying;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInFlying extends WrappedPacket {

    public WrappedPacketInFlying(final NMSPacket packet) {
        super(packet);
    }

    public double getX() {
        return read("x");
    }

    public double getY() {
        return read("y");
    }

    public double getZ() {
        return read("z");
    }

    public float getYaw() {
        return read("yaw");
    }

    public float getPitch() {
        return read("pitch");
    }

    public boolean isOnGround() {
        return read("onGround");
    }

    /** The packet carries a position. */
    public boolean isPosition() {
        return read("position");
    }

    /** The packet carries a rotation. */
    public boolean isLook() {
        return read("look");
    }
}
