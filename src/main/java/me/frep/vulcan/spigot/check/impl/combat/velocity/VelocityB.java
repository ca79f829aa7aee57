/*
 * Flags a player whose horizontal movement after velocity falls far below the horizontal velocity
 * given, by dividing deltaXZ by velocityXZ. When the key is positive and the VelocityH flow guard
 * is nonzero, it judges only certain position packets. These must show no horizontal collision,
 * come within 5 ticks of velocity and under 15 ping ticks, and the player must be neither sneaking
 * nor exempt. A ratio under 0.1 then raises the inherited buffer and fails once it passes
 * maxBuffer, while a larger ratio lowers it.
 */
package me.frep.vulcan.spigot.check.impl.combat.velocity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Velocity", type = 'B', complexType = "Horizontal", description = "Horizontal velocity modifications.", experimental = true)
public class VelocityB extends AbstractCheck {
    public VelocityB(final PlayerData player) {
        super(player);
    }

    private static final String prefix;

    @Override
    public void handle(final Object[] arguments) {
        // Index 0 holds the key and index 1 the packet.
        final long key = (long)arguments[0];
        final Packet packet = (Packet)arguments[1];
        // Keys for the calls below are derived from the passed key
        final long positionKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final int flag = VelocityH.getFlowGuard();

        boolean skip = packet.isPosition(new Object[]{positionKey});
        // With a nonzero flow guard, non-position packets and horizontally colliding players stop
        // here. With a zero guard, position packets stop here instead.
        if (flag != 0) {
            if (!skip) return;
            skip = data.getPositionProcessor().isCollidingHorizontally(new Object[0]);
        }

        if (skip) return;

        final double deltaXZ = data.getPositionProcessor().getDeltaXZ(new Object[0]);
        final double velocityXZ = data.getVelocityProcessor().getVelocityXZ(new Object[0]);
        final int ticksSinceVelocity = data.getVelocityProcessor().getTicksSinceVelocity(new Object[0]);
        final int pingTicks = data.getConnectionProcessor().getPingTicks(new Object[0]);
        final int sneaking = data.getActionProcessor().isSneaking(new Object[0]) ? 1 : 0;
        // Example: deltaXZ 0.03 against velocityXZ 0.4 gives 0.075. A zero velocityXZ gives
        // infinity or NaN, and NaN compares as 1 below and so lowers the buffer.
        final double ratio = deltaXZ / velocityXZ;
        final ExemptType[] exemptTypes = new ExemptType[]{ExemptType.WEB, ExemptType.LIQUID, ExemptType.CLIMBABLE, ExemptType.SWEET_BERRIES, ExemptType.FROZEN, ExemptType.TRAPDOOR, ExemptType.SOUL_SAND, ExemptType.SLIME};
        final boolean exempt = this.isExempt(new Object[]{exemptTypes});

        int state;
        // With a zero flow guard only pingTicks under 15 matters. Otherwise the last velocity must
        // also be under 5 ticks old.
        if (flag == 0) {
            state = pingTicks < 15 ? 1 : 0;
        } else {
            state = pingTicks < 15 && ticksSinceVelocity < 5 ? 1 : 0;
        }

        if (key >= 0L && flag != 0) {
            if (state == 0) return;
            // Each gate returns as soon as its condition fails, so failed timing, then sneaking,
            // then any exemption ends the check without touching the buffer.
            state = sneaking;
        }

        if (key > 0L && flag != 0) {
            if (state != 0) return;
            state = exempt ? 1 : 0;
        }

        if (key > 0L && flag != 0) {
            if (state != 0) return;
            // -1 marks movement below ten percent of the velocity, so the example's 0.075 gives
            // -1.
            state = ratio < 0.1 ? -1 : ratio == 0.1 ? 0 : 1;
        }

        if (flag != 0) {
            if (state >= 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }

            if (key >= 0L) {
                final double buffer = this.increaseBuffer(new Object[]{bufferKey});
                if (!(buffer > maxBuffer)) return;
            }
        } else if (state <= 0) {
            return;
        }

        // The ratio appears as a percentage, so 0.075 becomes about 7.5 after the prefix.
        final String info = VelocityB.prefix + ratio * 100.0D + "";
        final Object[] failArguments = new Object[2];
        failArguments[1] = failKey;
        failArguments[0] = info;
        this.fail(failArguments);

        // After a fail, the buffer is lowered only when the key is positive and the flow guard is
        // zero.
        if (key <= 0L || flag != 0) return;

        this.decreaseBuffer(new Object[0]);
    }

    static {
        char[] chars = "".toCharArray();
        int index = 0;

        // Each character is XORed with 101 and a key that cycles every seven positions
        if (chars.length > 0) do {
            int cycleKey;
            switch (index % 7) {
                case 0:
                    cycleKey = 100;
                    break;
                case 1:
                    cycleKey = 57;
                    break;
                case 2:
                    cycleKey = 5;
                    break;
                case 3:
                    cycleKey = 94;
                    break;
                case 4:
                    cycleKey = 41;
                    break;
                case 5:
                    cycleKey = 90;
                    break;
                default:
                    cycleKey = 76;
                    break;
            }

            chars[index] = (char)(chars[index] ^ (101 ^ cycleKey));
            ++index;
        } while (index < chars.length);

        // The transformed characters are interned and used as the prefix of each fail message of
        // this check.
        prefix = new String(chars).intern();
    }
}
