/*
 * Flags start-sneak packets sent too close together. Each start-sneak records the current tick in
 * lastSneakTick, and the next one measures the gap from it. A gap under two ticks raises a buffer
 * and any other gap lowers it. The check fails once the buffer exceeds the inherited maxBuffer.
 * Other entity actions return before touching the tick.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.entityaction.WrappedPacketInEntityAction;
import io.github.retrooper.packetevents.packetwrappers.play.in.entityaction.WrappedPacketInEntityAction.PlayerAction;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'K', complexType = "Sneak", description = "Sending EntityAction packets too quickly")
public class BadPacketsK extends AbstractCheck {
   private static final String debugPrefix;
   /**
    * -1 means no start-sneak has been seen yet. A gap is measured only when this is above zero, so
    * the first packet only records its tick.
    */
   private int lastSneakTick = -1;

   public BadPacketsK(PlayerData data) {
      super(data);
   }

   @Override
   public void handle(Object[] params) {
      long key = (Long)params[0];
      Packet packet = (Packet)params[1];
      long bufferKey = key ^ 0x3f37240cecddL;
      long actionKey = key ^ 0x4c6e1890fc4eL;
      long failKey = key ^ 0x79cf5ff75a12L;
      long entityActionKey = key ^ 0x527e0fe204b7L;
      if (packet.isEntityAction(new Object[]{entityActionKey})) {
         WrappedPacketInEntityAction wrapper = new WrappedPacketInEntityAction(packet.getRawPacket(new Object[0]));
         if (key > 0L && wrapper.getAction(new Object[]{actionKey}) != PlayerAction.START_SNEAKING) {
            return;
         }

         if (this.lastSneakTick > 0) {
            // Example: start-sneaks at ticks 100 and 101 give delta 1, which counts as too fast.
            // Ticks 100 and 102 give delta 2, which lowers the buffer.
            long delta = this.getTicks(new Object[0]) - this.lastSneakTick;
            // Fast, lag-spike and TPS exemptions block the too-fast result, so an exempt short gap
            // lowers the buffer instead.
            boolean exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.FAST, ExemptType.LAG_SPIKE, ExemptType.TPS}});
            boolean tooFast = key >= 0L ? delta < 2L && !exempt : delta == 2L;
            if (tooFast) {
               if (this.increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                  this.fail(new Object[]{debugPrefix + delta, failKey});
               }
            } else {
               this.decreaseBuffer(new Object[0]);
            }
         }

         // This is updated after every start-sneak, flagged or not, so each gap is measured from
         // the one just before it.
         this.lastSneakTick = this.getTicks(new Object[0]);
      }
   }

   // XOR-decodes the debug prefix
   static {
      char[] chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int mask;
         switch (index % 7) {
            case 0:
               mask = 71;
               break;
            case 1:
               mask = 13;
               break;
            case 2:
               mask = 117;
               break;
            case 3:
               mask = 44;
               break;
            case 4:
               mask = 95;
               break;
            case 5:
               mask = 30;
               break;
            default:
               mask = 66;
               break;
         }
         // Uses the same cyclic XOR as the other prefix, with 114 and its own seven masks.
         chars[index] = (char)(chars[index] ^ (114 ^ mask));
      }
      debugPrefix = new String(chars).intern();
   }
}
