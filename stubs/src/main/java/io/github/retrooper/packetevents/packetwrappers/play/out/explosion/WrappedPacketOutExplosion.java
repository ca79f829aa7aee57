// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.out.explosion;

import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

/** An explosion near the player, with the motion it gives them. */
public class WrappedPacketOutExplosion extends WrappedPacket {

    public WrappedPacketOutExplosion(final NMSPacket packet) {
        super(packet);
    }

    public double getPlayerMotionX() {
        return read("x");
    }

    public double getPlayerMotionY() {
        return read("y");
    }

    public double getPlayerMotionZ() {
        return read("z");
    }
}
