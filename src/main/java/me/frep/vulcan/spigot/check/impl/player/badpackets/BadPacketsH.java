/*
 * Flags an attack that has no arm swing since the player's last movement packet. A swing sets the
 * attacking flag and a flying packet clears it. A use-entity packet with the attack action fails
 * the check when the flag is false and no exemption applies. Each packet API call gets its own
 * key, made by XORing the incoming key with a fixed constant.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;
import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity.EntityUseAction;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'H', complexType = "Packet Order", experimental = false, description = "Invalid attack packet order.")
public class BadPacketsH extends AbstractCheck {
   /**
    * Set by an arm swing and cleared by the next flying packet; it starts false, so an attack
    * before any swing fails.
    */
   private boolean attacking;
   private static final String debugPrefix;

   public BadPacketsH(PlayerData data) {
      super(data);
   }

   @Override
   public void handle(Object[] params) {
      long key = (Long)params[0];
      Packet packet = (Packet)params[1];
      long armAnimationKey = key ^ 0x6e4b4f696f4eL;
      long useEntityKey = key ^ 0x54d7eb4ad54L;
      long flyingKey = key ^ 0x23ae6c2d3ca1L;
      // the flying check takes its key split into the top 16 bits and the low 48 bits
      int flyingKeyHigh = (int)(flyingKey >>> 48);
      long flyingKeyLow = flyingKey << 16 >>> 16;
      long actionKey = key ^ 0xb584f77e643L;
      long failKey = key ^ 0x79cf5ff75a12L;
      if (packet.isUseEntity(new Object[]{useEntityKey})) {
         WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
         // The exemptions are server version, client version, lag spikes and the fast exemption,
         // and they are checked for every use-entity packet, not only attacks.
         boolean exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.SERVER_VERSION, ExemptType.CLIENT_VERSION, ExemptType.LAG_SPIKE, ExemptType.FAST}});
         if (key >= 0L
            && wrapper.getAction(new Object[]{actionKey}) == EntityUseAction.ATTACK
            && !(exempt && key >= 0L)
            && !this.attacking) {
            // The appended flag is always false here, because the branch requires it.
            this.fail(new Object[]{debugPrefix + this.attacking, failKey});
         }
         // Use-entity packets never change the flag, so several attacks after one swing pass until
         // a flying packet clears it.
         return;
      }

      boolean matched = packet.isArmAnimation(new Object[]{armAnimationKey});
      if (key >= 0L) {
         if (matched) {
            this.attacking = true;
            return;
         }

         // Flying is tested only for packets that were not an arm swing.
         matched = packet.isFlying(new Object[]{(int)(char)flyingKeyHigh, flyingKeyLow});
      }

      if (matched) {
         this.attacking = false;
      }
   }

   // XOR-decodes the debug prefix
   static {
      char[] chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int mask;
         switch (index % 7) {
            case 0:
               mask = 73;
               break;
            case 1:
               mask = 23;
               break;
            case 2:
               mask = 76;
               break;
            case 3:
               mask = 93;
               break;
            case 4:
               mask = 102;
               break;
            case 5:
               mask = 96;
               break;
            default:
               mask = 62;
               break;
         }
         // Each char is XORed with 87 combined with one of seven masks chosen by index modulo 7.
         chars[index] = (char)(chars[index] ^ (87 ^ mask));
      }
      debugPrefix = new String(chars).intern();
   }
}
