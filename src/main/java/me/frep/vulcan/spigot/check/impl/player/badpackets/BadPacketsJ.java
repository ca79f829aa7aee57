/*
 * Flags a right-click placement sent while the player is also sending a held-item-slot change. On
 * each right-click packet it reads the action processor's slot flag. It fails unless a
 * client-version, server-version, creative or spectator exemption applies. No state is kept
 * between packets.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'J', complexType = "Held Item Slot", experimental = false, description = "Sent HeldItemSlot while placing.")
public class BadPacketsJ extends AbstractCheck {
   public BadPacketsJ(PlayerData data) {
      super(data);
   }

   @Override
   public void handle(Object[] params) {
      long key = (Long)params[0];
      Packet packet = (Packet)params[1];
      long blockPlaceKey = key ^ 0x4e1a0fa96d14L;
      // This is the same fail-key constant the entity-action check uses.
      long failKey = key ^ 0x5b880d876d4L;
      if (packet.isRightClick(new Object[]{blockPlaceKey})) {
         boolean sendingSlot = data.getActionProcessor(new Object[0]).isSendingSlot(new Object[0]);
         boolean exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.CLIENT_VERSION, ExemptType.SERVER_VERSION, ExemptType.CREATIVE, ExemptType.SPECTATOR}});
         if (!exempt && sendingSlot) {
            this.fail(new Object[]{failKey});
         }
      }
   }
}
