/*
 * Flags a player who attacks an entity while the server-side action processor records their
 * inventory as open. Each attack packet either lowers the buffer, when the inventory is closed, or
 * raises it; once the buffer exceeds maxBuffer the check fails, marks the inventory closed and
 * sends a close-window packet so the client's window shuts too.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;
import io.github.retrooper.packetevents.packetwrappers.play.out.closewindow.WrappedPacketOutCloseWindow;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PacketSender;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(
        name = "Kill Aura",
        type = 'G',
        complexType = "Inventory",
        experimental = false,
        description = "Attacked in inventory (force closed)."
)
public class KillAuraG extends AbstractCheck {
    public KillAuraG(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        Packet packet = (Packet) args[1];
        // per-call keys derived from the caller's key
        long failKey = key ^ 0x5b880d876d4L;
        long bufferKey = key ^ 0x3f37240cecddL;
        long useEntityKey = key ^ 0x54d7eb4ad54L;
        long actionKey = key ^ 0xb584f77e643L;
        long sendKey = key ^ 0x7662a3e0ffb5L;
        if (!packet.isUseEntity(new Object[]{useEntityKey})) {
            return;
        }
        WrappedPacketInUseEntity wrappedPacketInUseEntity = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
        // Interact actions return here without touching the buffer; only attacks are scored.
        if (wrappedPacketInUseEntity.getAction(new Object[]{actionKey}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
            return;
        }
        if (!data.getActionProcessor(new Object[0]).isInventoryOpen(new Object[0])) {
            // An attack with the inventory closed decays the buffer, so only repeated inventory
            // attacks reach maxBuffer.
            decreaseBuffer(new Object[0]);
            return;
        }
        // The buffer must strictly exceed maxBuffer; each further inventory attack after that
        // fails again.
        if (!(increaseBuffer(new Object[]{bufferKey}) > maxBuffer)) {
            return;
        }
        fail(new Object[]{failKey});
        // Server-side state is reset first, so the next attack counts as made with the inventory
        // closed.
        data.getActionProcessor(new Object[0]).closeInventory(new Object[0]);
        // force the client's open window shut
        Player player = this.data.getPlayer(new Object[0]);
        WrappedPacketOutCloseWindow wrappedPacketOutCloseWindow = new WrappedPacketOutCloseWindow(0);
        PacketSender.sendPacket(new Object[]{sendKey, player, wrappedPacketOutCloseWindow});
    }
}
