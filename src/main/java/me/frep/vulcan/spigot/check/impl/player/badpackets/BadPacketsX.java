/*
 * Flags a player whose arm animation packet comes less than 10 ms after a flying packet and whose
 * next flying packet then follows 40 to 100 ms later. Flying packets are scored against the
 * previous flying packet's time and then restamp it. Arm animations only set a flag that the next
 * flying packet consumes.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'X', complexType = "Post ArmAnimation", experimental = false, description = "Post ArmAnimation packets.")
public class BadPacketsX
extends AbstractCheck {

    /**
     * Time of the last flying packet handled in the flying branch; both the gap between flying
     * packets and the arm animation delay are measured from it.
     */
    private long lastCheckTime = 0L;
    /**
     * Raised by a quick arm animation and cleared once the next flying packet has been scored, so
     * each flag is judged only once.
     */
    private boolean flagged = false;
    private static AbstractCheck[] checks;

    public BadPacketsX(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object ... args) {
        long key = (Long)args[0];
        Packet packet = (Packet)args[1];
        long failKey = key ^ 0x5B880D876D4L;
        long bufferKey = key ^ 0x3F37240CECDDL;
        long armAnimationKey = key ^ 0x6E4B4F696F4EL;
        long flyingKey = key ^ 0x23AE6C2D3CA1L;
        long flyingKeyLow = flyingKey << 16 >>> 16;
        int flyingKeyHigh = (int)(flyingKey >>> 48);
        int[] sharedCache = BadPacketsU.getTable();
        boolean matches = packet.isFlying(new Object[]{(int)((char)flyingKeyHigh), flyingKeyLow});
        if (matches && sharedCache == null) {
            long delta = getCurrentTime(new Object[0]) - this.lastCheckTime;
            // With a positive key, a version-exempt player returns before scoring, and
            // lastCheckTime keeps its old value.
            int state = this.isExempt(new Object[]{new ExemptType[]{ExemptType.CLIENT_VERSION, ExemptType.SERVER_VERSION}}) ? 1 : 0;
            if (key > 0L) {
                if (state != 0) {
                    return;
                }
                state = this.flagged ? 1 : 0;
            }
            if (key <= 0L || state != 0) {
                if (key > 0L) {
                    // Example with a positive key: a delta of 70 gives 1 here and then -1 against
                    // 100, so the buffer grows; a delta of 30 gives 0, so it shrinks.
                    state = delta == 40L ? 0 : (delta < 40L ? -1 : 1);
                }
                if (key >= 0L) {
                    state = state > 0 ? (delta == 100L ? 0 : (delta < 100L ? -1 : 1)) : 0;
                }
                // a negative state means the delay lay between 40 and 100 ms
                if (state < 0) {
                    if (this.increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                        this.fail(new Object[]{failKey});
                    }
                } else {
                    this.decreaseBuffer(new Object[0]);
                }
                this.flagged = false;
            }
            // Restamped after scoring, so the next delta counts from this flying packet.
            this.lastCheckTime = getCurrentTime(new Object[0]);
            return;
        }
        if (sharedCache == null) {
            matches = packet.isArmAnimation(new Object[]{armAnimationKey});
        }
        if (matches) {
            long delta = getCurrentTime(new Object[0]) - this.lastCheckTime;
            // Only arm animations within 10 ms of the last flying packet raise the flag.
            if (key >= 0L && delta < 10L) {
                this.flagged = true;
            }
        }
    }

    public static void setChecks(AbstractCheck[] abstractCheckArray) {
        BadPacketsX.checks = abstractCheckArray;
    }

    public static AbstractCheck[] getChecks() {
        return checks;
    }

    static {
        if (BadPacketsX.getChecks() != null) {
            BadPacketsX.setChecks(new AbstractCheck[3]);
        }
    }
}
