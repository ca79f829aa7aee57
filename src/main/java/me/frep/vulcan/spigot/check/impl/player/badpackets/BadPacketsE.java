/*
 * Flags a player whose use-entity packet targets their own entity. handle checks the packet type
 * with packetKey and wraps the raw packet. It compares the target id, read with entityIdKey,
 * against the server-side player's entity id. A match calls fail with only failKey and no message
 * text, and no state is kept between calls.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'E', complexType = "Interact", experimental = false, description = "Interacted with themselves.")
public class BadPacketsE extends AbstractCheck
{
    public BadPacketsE(final PlayerData profile) {
        super(profile);
    }
    
    @Override
    public void handle(final Object[] args) {
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        final long failKey = key ^ 0x5B880D876D4L;
        final long packetKey = key ^ 0x54D7EB4AD54L;
        final long entityIdKey = key ^ 0x5B7481A4A626L;
        if (packet.isUseEntity(new Object[]{packetKey})) {
            final WrappedPacketInUseEntity entity = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            // The id comparison only runs when the key is zero or positive.
            if (key >= 0L && entity.getEntityId(new Object[]{entityIdKey}) == data.getPlayer(new Object[0]).getEntityId()) {
                this.fail(new Object[]{failKey});
            }
        }
    }
}
