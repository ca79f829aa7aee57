/*
 * Flags a held-item-slot change that follows a flying packet within 10 time units, when the next
 * flying packet then comes 40 to 100 units later. Flying packets stamp lastTime and judge any
 * pending change, while held-item packets set the pending flag. Both steps run only while the
 * table shared by BadPacketsU is null.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'R', complexType = "Post HeldItemSlot", experimental = false, description = "Post HeldItemSlot packets.")
public class BadPacketsR extends AbstractCheck {
    private long lastTime = 0;
    /**
     * Pending flag: a quick held-item packet sets it, and the next non-exempt flying packet with a
     * positive key judges it and clears it.
     */
    private boolean sent = false;
    private static String[] strings;

    static {
        if (getStrings() == null) {
            setStrings(new String[2]);
        }
    }

    public BadPacketsR(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] os) {
        long key = (long) os[0];
        Packet packet = (Packet) os[1];
        long heldItemKey = key ^ 0x68610a4983f9l;
        long failKey = key ^ 0x5b880d876d4l;
        long bufferKey = key ^ 0x3f37240cecddl;
        long flyingKey = key ^ 0x23ae6c2d3ca1l;
        int flyingKeyHigh = (int) (flyingKey >>> 48);
        // Shifting left then logically right by 16 drops the top 16 bits, which flyingKeyHigh
        // carries, and keeps the low 48.
        long flyingKeyLow = (flyingKey << 16) >>> 16;
        int[] table = BadPacketsU.getTable();
        boolean matches = packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow});
        if (table == null) {
            if (matches) {
                long delta = getCurrentTime(new Object[0]) - lastTime;
                ExemptType[] exemptTypes = {ExemptType.CREATIVE, ExemptType.SPECTATOR};
                boolean exempt = isExempt(new Object[]{exemptTypes});
                if (key > 0 && sent && !exempt) {
                    // Example: a flying packet at 1000 and a held-item packet at 1005 (gap 5, so
                    // the flag is set), then the next flying packet at 1060 gives a gap of 60.
                    // That lies inside the open range, so the buffer grows; a gap of 150 would
                    // shrink it instead.
                    if (delta > 40 && delta < 100) {
                        if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                            fail(new Object[]{failKey});
                        }
                    } else {
                        decreaseBuffer(new Object[0]);
                    }
                    sent = false;
                }
                // Stamped on every flying packet, exempt or not, so each gap is measured from the
                // latest one.
                lastTime = getCurrentTime(new Object[0]);
                return;
            }
            matches = packet.isHeldItemSlot(new Object[]{heldItemKey});
        }
        // held item slot change right after the last flying packet
        if (matches) {
            long delta = getCurrentTime(new Object[0]) - lastTime;
            if (key >= 0 && delta < 10) sent = true;
        }
    }

    public static void setStrings(String[] strings) {
        BadPacketsR.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
