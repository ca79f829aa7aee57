/*
 * Checks position packets for vertical movement whose absolute size is compared with a fixed limit
 * of 3.9210000038146973. The key's sign and whether InvalidF reports a state select both the
 * packets that are examined and the outcome that fails. This check fails directly, with the signed
 * deltaY appended to the decoded message, and uses no buffer.
 */
package me.frep.vulcan.spigot.check.impl.player.invalid;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Invalid", type = 'C', complexType = "Y", experimental = false, description = "Too large Y-Axis movement.")
public class InvalidC extends AbstractCheck {

    private static final String message;

    public InvalidC(final PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        final long positionKey = key ^ 0x2A8D82CF3BBEL, failKey = key ^ 0x79CF5FF75A12L;

        // the sign of the key and the label from InvalidF choose the path taken
        final String state = InvalidF.getState();
        // With a state set, only non-position packets continue. Without one, non-position packets
        // and those where shouldSkip holds return early.
        if (state != null) {
            if (packet.isPosition(new Object[]{positionKey})) return;
        } else if (!packet.isPosition(new Object[]{positionKey}) || shouldSkip(new Object[0])) {
            return;
        }

        final double deltaY = this.data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.TELEPORT, ExemptType.RIPTIDE, ExemptType.GLIDING, ExemptType.VELOCITY, ExemptType.JOINED, ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.VEHICLE, ExemptType.WORLD_CHANGE,
                ExemptType.DOLPHINS_GRACE, ExemptType.SOUL_SPEED, ExemptType.RESPAWN, ExemptType.DEATH, ExemptType.RIPTIDE, ExemptType.SLEEPING, ExemptType.ENDER_PEARL, ExemptType.HIGH_JUMP_BOOST}});

        final double absDeltaY = Math.abs(deltaY);
        // 1 above the limit, 0 exactly at it, -1 below.
        int violation = absDeltaY > 3.9210000038146973 ? 1 : absDeltaY == 3.9210000038146973 ? 0 : -1;
        if (state == null) violation = violation > 0 ? 1 : 0;

        // Positive key, no state: deltaY -4.5 gives absDeltaY 4.5, which is over the limit, so
        // violation becomes 1. A non-exempt player then gets 0 and fails. Anything under the limit
        // returns here.
        if (key > 0L && state == null) {
            if (violation == 0) return;
            violation = exempt ? 1 : 0;
        }

        // Zero means a failure on every path. With no state and a non-positive key, that is any
        // movement at or below the limit. With a state set, only an exact match fails.
        if (violation == 0) fail(new Object[]{message + deltaY, failKey});
    }

    static {
        // flags is null while this block runs, because its later declaration has no initializer.
        // So it is set to a three-element array.
        if (getFlags() == null) setFlags(new int[3]);
        final char[] c = "".toCharArray();
        int i = 0;
        // XOR-decodes the message, at least one character
        if (c.length > 0) do {
            final int k;
            switch (i % 7) {
                case 0:
                    k = 44;
                    break;
                case 1:
                    k = 102;
                    break;
                case 2:
                    k = 100;
                    break;
                case 3:
                    k = 45;
                    break;
                case 4:
                    k = 69;
                    break;
                case 5:
                    k = 30;
                    break;
                default:
                    k = 92;
                    break;
            }
            // XORs each character with 97 ^ k, where k cycles through seven values by index.
            c[i] = (char) (c[i] ^ (97 ^ k));
            i++;
        } while (c.length > i);
        message = new String(c).intern();
    }

    private static int[] flags;

    public static void setFlags(int[] flags) {
        InvalidC.flags = flags;
    }

    public static int[] getFlags() {
        return InvalidC.flags;
    }

}
