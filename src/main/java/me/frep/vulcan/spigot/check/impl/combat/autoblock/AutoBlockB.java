/*
 * Flags an attack sent while the action processor reports digging, with no held-item test. Only
 * the ATTACK action of use-entity packets is judged. The CLIENT_VERSION exemption skips the check.
 * There is no buffer, so one match fails immediately.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoblock;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Auto Block", type = 'B', complexType = "Packet", description = "Attacked while sending BlockDig packet.")
public class AutoBlockB extends AbstractCheck {

    public AutoBlockB(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long failKey = key ^ 0x5b880d876d4L;
        final long useEntityKey = key ^ 0x54d7eb4ad54L;
        final long actionKey = key ^ 0xb584f77e643L;
        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            // Unwrapping happens only after the use-entity test, so other packets are never parsed
            // here.
            final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            if (wrapper.getAction(new Object[]{actionKey}) == WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                boolean digging = data.getActionProcessor(new Object[0]).isDigging(new Object[0]);
                boolean exempt = isExempt(new Object[]{ExemptType.CLIENT_VERSION});
                // A single attack during digging fails at once unless the exemption applies.
                if (digging && !exempt) {
                    fail(new Object[]{failKey});
                }
            }
        }
    }
}
