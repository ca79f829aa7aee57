// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packetwrappers.play.in.useentity;

import org.bukkit.entity.Entity;
import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.WrappedPacket;

public class WrappedPacketInUseEntity extends WrappedPacket {

    public WrappedPacketInUseEntity(final NMSPacket packet) {
        super(packet);
    }

    public EntityUseAction getAction(final Object... args) {
        return read("action");
    }

    /** The target entity. */
    public Entity getEntity(final Object... args) {
        return read("entity");
    }

    /** The target entity id. */
    public int getEntityId(final Object... args) {
        return read("entityId");
    }

    public enum EntityUseAction {
        INTERACT, ATTACK, INTERACT_AT
    }
}
