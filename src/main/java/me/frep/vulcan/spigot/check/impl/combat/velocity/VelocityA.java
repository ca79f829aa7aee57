/*
 * Flags a player whose vertical movement right after a velocity update falls short of the vertical
 * velocity given. On each position packet it divides the position processor's deltaY by the
 * velocity processor's velocityY. Branches on the key's sign and on the VelocityH flow state
 * decide which conditions apply. Where the key is non-negative and the flow state is zero, a short
 * ratio raises the inherited buffer and fail is called once the buffer passes maxBuffer, while
 * rejected ratios and exemptions lower it.
 */
package me.frep.vulcan.spigot.check.impl.combat.velocity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Velocity", type = 'A', complexType = "Vertical", description = "Vertical velocity modifications.")
public class VelocityA extends AbstractCheck {

    public VelocityA(final PlayerData player) {
        super(player);
    }

    private static final String prefix;

    @Override
    public void handle(final Object[] arguments) {
        // arguments holds the key at index 0 and the packet at index 1; other types make these
        // casts throw ClassCastException.
        final long key = (long)arguments[0];
        final Packet packet = (Packet)arguments[1];
        // Keys for the calls below are derived from the passed key
        final long positionKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final int flag = VelocityH.getFlowState();

        // Any packet that is not a position returns here before the buffer is changed.
        if (!packet.isPosition(new Object[] {positionKey}))
            return;

        final double deltaY = data.getPositionProcessor().getDeltaY(new Object[0]);
        final double velocityY = data.getVelocityProcessor().getVelocityY(new Object[0]);
        final int ticksSinceVelocity = data.getVelocityProcessor().getTicksSinceVelocity(new Object[0]);
        final int pingTicks = data.getConnectionProcessor().getPingTicks(new Object[0]);
        // A zero velocityY makes the ratio infinite or NaN. Example: deltaY 0.2 against velocityY
        // 0.42 gives about 0.476.
        final double ratio = deltaY / velocityY;
        final ExemptType[] exemptTypes = new ExemptType[] {ExemptType.COLLIDING_VERTICALLY, ExemptType.LIQUID, ExemptType.FROZEN, ExemptType.CONTACT_DAMAGE, ExemptType.POISON_DAMAGE, ExemptType.FALL_DAMAGE, ExemptType.ENDER_PEARL, ExemptType.WEB, ExemptType.VOID, ExemptType.SLOW_FALLING, ExemptType.ENDER_PEARL, ExemptType.TRAPDOOR, ExemptType.SOUL_SAND, ExemptType.SLIME, ExemptType.COMBO_MODE};
        final boolean exempt = this.isExempt(new Object[] {exemptTypes});

        int result;
        int limit;
        // In the main path the check runs only on the first tick after velocity and only while
        // pingTicks is under 10. The other path instead requires ticksSinceVelocity below 1.
        if (key < 0L || flag != 0) {
            result = ticksSinceVelocity;
            limit = 1;
        } else {
            if (ticksSinceVelocity != 1)
                return;
            result = pingTicks;
            limit = 10;
        }

        if (result >= limit)
            return;

        // -1 means the player rose less than 99.9 percent of the velocity, so the example's 0.476
        // gives -1.
        result = ratio < 0.999 ? -1 : ratio == 0.999 ? 0 : 1;

        if (key >= 0L && flag == 0) {
            if (result >= 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }

            // A zero or negative ratio lowers the buffer instead of raising it. NaN lands here
            // too, because it fails both comparisons and gives -1.
            result = ratio > 0.0 ? 1 : ratio == 0.0 ? 0 : -1;
            if (result <= 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }

            result = exempt ? 1 : 0;
        }

        if (flag != 0) {
            if (result <= 0)
                return;
        } else {
            if (result != 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }

            if (key >= 0L) {
                // Only a ratio in (0, 0.999) with no exemption reaches here, and fail follows only
                // once the returned buffer exceeds maxBuffer.
                final double buffer = this.increaseBuffer(new Object[] {bufferKey});
                if (!(buffer > maxBuffer))
                    return;
            }
        }

        // The ratio is shown as a percentage, so 0.476 appears as roughly 47.6 after the prefix.
        final String info = VelocityA.prefix + ratio * 100.0D + "";
        final Object[] failArguments = new Object[2];
        // fail receives the info text at index 0 and the derived key at index 1.
        failArguments[1] = failKey;
        failArguments[0] = info;
        this.fail(failArguments);
        if (key >= 0L && flag != 0) {
            this.decreaseBuffer(new Object[0]);
        }
    }

    static {
        char[] chars = "".toCharArray();
        int index = 0;

        // Each character is XORed with 85 and a key that cycles every seven positions
        if (chars.length > 0) do {
            int cycleKey;
            switch (index % 7) {
                case 0:
                    cycleKey = 46;
                    break;
                case 1:
                    cycleKey = 37;
                    break;
                case 2:
                    cycleKey = 75;
                    break;
                case 3:
                    cycleKey = 79;
                    break;
                case 4:
                    cycleKey = 101;
                    break;
                case 5:
                    cycleKey = 23;
                    break;
                default:
                    cycleKey = 19;
                    break;
            }

            chars[index] = (char)(chars[index] ^ (85 ^ cycleKey));
            ++index;
        } while (index < chars.length);

        // The transformed characters are interned and kept as the prefix for every fail message of
        // this check.
        prefix = new String(chars).intern();
    }
}
