/*
 * Runs a horizontal velocity check on position packets, and only once every velocity entry held by
 * the velocity processor is confirmed. handle reads a long key and the packet, derives three keys
 * from the key, and gathers tick counters, blocking and exemption flags from the player's
 * processors. A shared int from VelocityH picks the decision path, and the key's sign gates
 * individual steps. On the path where that int is zero, a horizontal ratio below 0.1 grows the
 * buffer and fails only once the buffer exceeds maxBuffer, while other ratios drain it. The exempt
 * list matches the vertical check's list but leaves out SLIME.
 */
package me.frep.vulcan.spigot.check.impl.combat.velocity;

import java.util.List;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.VelocityEntry;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Velocity", type = 'D', complexType = "Horizontal", experimental = true, description = "Horizontal velocity modifications.")
public class VelocityD extends AbstractCheck {

    /**
     * Text placed before the horizontal ratio in the fail message; it is built once in the static
     * block below.
     */
    private static final String debugPrefix;

    static {
        final char[] chars = "".toCharArray();
        int index = 0;
        // XOR-decodes the literal, one character per pass
        if (chars.length > 0) do {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 105;
                    break;
                case 4:
                    mask = 125;
                    break;
                case 5:
                    mask = 100;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (94 ^ mask));
            index++;
        } while (index < chars.length);
        debugPrefix = new String(chars).intern();
    }

    public VelocityD(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] array) {
        long key = (long) array[0];
        Packet packet = (Packet) array[1];
        // per-call keys derived from the caller's key
        long positionKey = key ^ 0x2A8D82CF3BBEL;
        long bufferKey = key ^ 0x3F37240CECDDL;
        long failKey = key ^ 0x79CF5FF75A12L;
        final int flowToken = VelocityH.getFlowState();
        if (packet.isPosition(new Object[]{positionKey})) {
            final List<VelocityEntry> velocities = data.getVelocityProcessor().getVelocities(new Object[0]);
            // A null list returns here only for a positive key with the VelocityH value at zero.
            // An empty list passes the allMatch test below, because allMatch is true for an empty
            // stream.
            if (key > 0L && flowToken == 0 && velocities == null) {
                return;
            }
            if (!velocities.stream().allMatch(VelocityEntry::isConfirmed)) {
                return;
            }
            final double horizontalRatio = data.getVelocityProcessor().getHorizontalRatio(new Object[0]);
            final int ticksSinceAction = data.getActionProcessor().getTicksSinceAction(new Object[0]);
            final int ticksSinceTransaction = data.getConnectionProcessor().getTicksSinceTransaction(new Object[0]);
            final int blocked = data.getCombatProcessor().isBlocked(new Object[0]) ? 1 : 0;
            // A separate horizontal exemption from the velocity processor, checked as its own gate
            // after the exempt-type list.
            final int horizontalExempt = data.getVelocityProcessor().isHorizontalExempt(new Object[0]) ? 1 : 0;
            final ExemptType[] exemptTypes = {ExemptType.WEB, ExemptType.LIQUID, ExemptType.CLIMBABLE, ExemptType.SWEET_BERRIES,
                    ExemptType.FROZEN, ExemptType.TRAPDOOR, ExemptType.SOUL_SAND};
            final int exempt = isExempt(new Object[]{exemptTypes}) ? 1 : 0;

            int recent;
            // Recency needs a transaction within 15 ticks, plus an action within 4 ticks when the
            // VelocityH value is zero.
            if (flowToken != 0) {
                recent = ticksSinceTransaction < 15 ? 1 : 0;
            } else {
                recent = (ticksSinceTransaction < 15 && ticksSinceAction < 4) ? 1 : 0;
            }

            int state = recent;
            // The four gates pass their result along in state: continue only if recent, then not
            // blocked, then not exempt (this gate also needs a positive key), then not
            // horizontally exempt. All four are skipped when the VelocityH value is nonzero, which
            // leaves state equal to recent.
            if (key >= 0L && flowToken == 0) {
                if (state == 0) {
                    return;
                }
                state = blocked;
            }
            if (key > 0L && flowToken == 0) {
                if (state != 0) {
                    return;
                }
                state = exempt;
            }
            if (key >= 0L && flowToken == 0) {
                if (state != 0) {
                    return;
                }
                state = horizontalExempt;
            }
            if (key >= 0L && flowToken == 0) {
                if (state != 0) {
                    return;
                }
                // No absolute value is taken here, so a ratio of -0.3 counts as below 0.1 and
                // gives -1; a ratio of exactly 0.1 gives 0, and 0.25 gives 1.
                state = horizontalRatio < 0.1 ? -1 : horizontalRatio == 0.1 ? 0 : 1;
            }

            // A state of 0 or 1 drains the buffer. For -1 with a non-negative key, the buffer
            // grows, and a fail follows only when it is strictly above maxBuffer, for example a
            // buffer of 4 with maxBuffer 3.
            if (flowToken == 0) {
                if (state >= 0) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                if (key >= 0L) {
                    final double buffer = this.increaseBuffer(new Object[]{bufferKey});
                    state = buffer > maxBuffer ? 1 : buffer == maxBuffer ? 0 : -1;
                    if (state <= 0) {
                        return;
                    }
                }
            } else if (state <= 0) {
                return;
            }

            String message = debugPrefix + horizontalRatio;
            fail(new Object[]{message, failKey});
            // The drain after a fail runs only for a positive key with a nonzero VelocityH value,
            // which is the path where fail was reached through recency alone.
            if (key <= 0L || flowToken == 0) {
                return;
            }
            decreaseBuffer(new Object[0]);
        }
    }
}
