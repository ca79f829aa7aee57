/*
 * Runs a vertical velocity check: handle reads a long key and a packet from its argument array,
 * derives three keys from that key, and queries the player's velocity, action, connection and
 * combat processors. A shared int read from VelocityH selects between two decision paths, and the
 * key's sign gates several steps within them. On the path where that int is nonzero, a small
 * absolute vertical ratio grows the check's buffer and reports a fail only once the buffer exceeds
 * maxBuffer, while other ratios drain the buffer.
 */
package me.frep.vulcan.spigot.check.impl.combat.velocity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Velocity", type = 'C', complexType = "Ignored Vertical", experimental = true, description = "Vertical velocity modifications.")
public class VelocityC extends AbstractCheck {

    /**
     * Text placed before the vertical ratio in the fail message; it is built once in the static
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
                    mask = 1;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 53;
                    break;
                case 4:
                    mask = 33;
                    break;
                case 5:
                    mask = 93;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (103 ^ mask));
            index++;
        } while (index < chars.length);
        debugPrefix = new String(chars).intern();
    }

    public VelocityC(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(final Object[] array) {
        long key = (long) array[0];
        final Packet packet = (Packet) array[1];
        // per-call keys derived from the caller's key
        final long positionKey = key ^ 0x2A8D82CF3BBEL;
        final long bufferKey = key ^ 0x3F37240CECDDL;
        final long failKey = key ^ 0x79CF5FF75A12L;
        final int flowGuard = VelocityH.getFlowGuard();
        // With the VelocityH value at zero, a position packet returns here. Otherwise only
        // position packets continue, and only when the velocity processor reports no pending
        // velocity.
        boolean skip = packet.isPosition(new Object[]{positionKey});
        if (flowGuard != 0) {
            if (!skip) {
                return;
            }
            skip = data.getVelocityProcessor().hasPendingVelocity(new Object[0]);
        }
        if (skip) {
            return;
        }
        final double verticalRatio = data.getVelocityProcessor().getVerticalRatio(new Object[0]);
        final int ticksSinceAction = data.getActionProcessor().getTicksSinceAction(new Object[0]);
        final int ticksSinceTransaction = data.getConnectionProcessor().getTicksSinceTransaction(new Object[0]);
        final int blocked = data.getCombatProcessor().isBlocked(new Object[0]) ? 1 : 0;
        final ExemptType[] exemptTypes = {ExemptType.WEB, ExemptType.LIQUID, ExemptType.CLIMBABLE, ExemptType.SWEET_BERRIES,
                ExemptType.FROZEN, ExemptType.TRAPDOOR, ExemptType.SLIME, ExemptType.SOUL_SAND};
        final int exempt = isExempt(new Object[]{exemptTypes}) ? 1 : 0;

        int recent;
        // Recency means a transaction within the last 15 ticks. When the VelocityH value is
        // nonzero, it also needs an action within the last 5 ticks.
        if (flowGuard == 0) {
            recent = ticksSinceTransaction < 15 ? 1 : 0;
        } else {
            recent = (ticksSinceTransaction < 15 && ticksSinceAction < 5) ? 1 : 0;
        }

        int state = recent;
        // These three gates pass their result along in state: the check continues only if recent,
        // then only if not blocked, then only if no listed exempt condition holds. The first two
        // gates are skipped unless the key is positive, the third when the key is negative, and
        // all three when the VelocityH value is zero.
        if (key > 0L && flowGuard != 0) {
            if (state == 0) {
                return;
            }
            state = blocked;
        }
        if (key > 0L && flowGuard != 0) {
            if (state != 0) {
                return;
            }
            state = exempt;
        }
        if (key >= 0L && flowGuard != 0) {
            if (state != 0) {
                return;
            }
            final double abs = Math.abs(verticalRatio);
            // state becomes -1 below 0.01, 0 at exactly 0.01 and 1 above it; for example, a ratio
            // of -0.004 gives abs 0.004 and so -1, while 0.5 gives 1.
            state = abs < 0.01 ? -1 : abs == 0.01 ? 0 : 1;
        }

        // A non-negative state (abs ratio at least 0.01) drains the buffer. A state of -1 grows it
        // using the buffer key, and with a positive key a fail follows only when the buffer is
        // strictly above maxBuffer, so a buffer of 3 against maxBuffer 3 still returns. With the
        // VelocityH value at zero, state still holds recent, so a recent transaction alone reaches
        // fail.
        if (flowGuard != 0) {
            if (state >= 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            if (key > 0L) {
                final double buffer = this.increaseBuffer(new Object[]{bufferKey});
                state = buffer > maxBuffer ? 1 : buffer == maxBuffer ? 0 : -1;
                if (state <= 0) {
                    return;
                }
            }
        } else if (state <= 0) {
            return;
        }

        this.fail(new Object[]{debugPrefix + verticalRatio, failKey});
        // After a fail, the buffer is drained only when the key is non-negative and the VelocityH
        // value is zero.
        if (key < 0L || flowGuard != 0) {
            return;
        }
        this.decreaseBuffer(new Object[0]);
    }
}
