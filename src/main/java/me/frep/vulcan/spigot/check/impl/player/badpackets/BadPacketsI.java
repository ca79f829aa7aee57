/*
 * Flags an entity interaction sent while the player is also sending an entity action. On each
 * use-entity packet it asks the player's action processor whether an action is being sent. It
 * fails unless the server-version, client-version or fast exemption applies. Other packets are
 * ignored and no state is kept.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'I', complexType = "Entity Action", experimental = false, description = "Sent EntityAction while attacking.")
public class BadPacketsI extends AbstractCheck {
   public BadPacketsI(PlayerData data) {
      super(data);
   }

   @Override
   public void handle(Object[] params) {
      long key = (Long)params[0];
      Packet packet = (Packet)params[1];
      long failKey = key ^ 0x5b880d876d4L;
      long useEntityKey = key ^ 0x54d7eb4ad54L;
      if (packet.isUseEntity(new Object[]{useEntityKey})) {
         boolean sendingAction = data.getActionProcessor(new Object[0]).isSendingAction(new Object[0]);
         boolean exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.SERVER_VERSION, ExemptType.CLIENT_VERSION, ExemptType.FAST}});
         // Both conditions must hold, but the exemption is evaluated even when no action is being
         // sent.
         if (sendingAction && !exempt) {
            this.fail(new Object[]{failKey});
         }
      }
   }
}
