/*
 * Checks each position packet for downward movement on a climbable while sneaking. The rule
 * applied depends on the key's sign: positive, zero or negative. It also depends on whether
 * InvalidF reports a state. Vertical motion, ground state and climbable ticks come from the
 * position processor, and sneaking comes from the action processor. The check fails directly or
 * through the inherited buffer against maxBuffer. The reported detail is the climbable tick count
 * appended to the decoded message.
 */
package me.frep.vulcan.spigot.check.impl.player.invalid;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Invalid", type = 'B', complexType = "Climbable", experimental = false, description = "Going down while sneaking on a climbable.")
public class InvalidB extends AbstractCheck {

    private static final String message;

    public InvalidB(final PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        final long positionKey = key ^ 0x2A8D82CF3BBEL, bufferKey = key ^ 0x3F37240CECDDL, failKey = key ^ 0x79CF5FF75A12L;

        // the sign of the key and the label from InvalidF choose the path taken
        final String state = InvalidF.getState();
        if (packet.isPosition(new Object[]{positionKey})) {
            final double deltaY = this.data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
            final boolean onGround = this.data.getPositionProcessor(new Object[0]).isOnGround(new Object[0]);
            final int climbableTicks = this.data.getPositionProcessor(new Object[0]).getClimbableTicks(new Object[0]);
            final boolean sneaking = this.data.getActionProcessor(new Object[0]).isSneaking(new Object[0]);

            // Three-way sign of deltaY, replaced below unless InvalidF reports a state.
            int violation = deltaY < 0.0 ? -1 : deltaY == 0.0 ? 0 : 1;
            if (state == null) {
                // Example with a positive key: deltaY -0.15, sneaking, climbableTicks 8 and
                // onGround give 1. With only 5 ticks it gives 0, since more than 5 are required. A
                // zero key drops the ground test and needs just nonzero ticks. A negative key
                // counts any vertical motion.
                if (key > 0L) violation = deltaY < 0.0 && sneaking && climbableTicks > 5 && onGround ? 1 : 0;
                else if (key == 0L) violation = deltaY < 0.0 && sneaking && climbableTicks != 0 ? 1 : 0;
                else violation = violation != 0 ? 1 : 0;
            }

            final boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.JUMP_BOOST, ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.GLIDING, ExemptType.LEVITATION, ExemptType.LIQUID}});

            // With a state set, only upward movement fails, and non-negative keys then also lower
            // the buffer.
            if (state != null) {
                if (violation > 0) {
                    fail(new Object[]{message + climbableTicks, failKey});
                    if (key >= 0L) decreaseBuffer(new Object[0]);
                }
                return;
            }

            // Only a positive key excuses exempt players. Zero and negative keys decrease the
            // buffer when violation is nonzero.
            if (key > 0L ? violation == 0 || exempt : violation != 0) {
                decreaseBuffer(new Object[0]);
                return;
            }

            // A negative key fails immediately with a null message. A zero key reaches the buffer
            // only after a zero violation.
            if (key < 0L) fail(new Object[]{null, failKey});
            else if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) fail(new Object[]{message + climbableTicks, failKey});
        }
    }

    static {
        // flags is still null while this block runs, so setFlags is skipped and flags stays null
        // after class init.
        if (getFlags() != null) setFlags(new int[2]);
        final char[] c = "".toCharArray();
        int i = 0;
        // XOR-decodes the message, at least one character
        if (c.length > 0) do {
            final int k;
            switch (i % 7) {
                case 0:
                    k = 120;
                    break;
                case 1:
                    k = 68;
                    break;
                case 2:
                    k = 76;
                    break;
                case 3:
                    k = 88;
                    break;
                case 4:
                    k = 70;
                    break;
                case 5:
                    k = 62;
                    break;
                default:
                    k = 92;
                    break;
            }
            // XORs each character with 21 ^ k, where k cycles through seven values by index.
            c[i] = (char) (c[i] ^ (21 ^ k));
            i++;
        } while (c.length > i);
        message = new String(c).intern();
    }
    
    private static int[] flags;

    public static void setFlags(int[] flags) {
        InvalidB.flags = flags;
    }

    public static int[] getFlags() {
        return InvalidB.flags;
    }
}
