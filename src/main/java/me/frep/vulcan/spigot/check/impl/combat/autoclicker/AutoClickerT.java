/*
 * Flags a player whose click delays have too low a kurtosis. Each packet's delay comes from the
 * player's click processor. Delays are gathered into a 25-entry evicting window, and kurtosis is
 * computed once the window is full. The result is scaled down by 1000; a value under 13 raises a
 * buffer, and the check fails only once the buffer passes maxBuffer. Higher values let the buffer
 * decay. Which path runs depends on the sign of the key in args[0] and on whether AutoClickerU's
 * shared strings array is null.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoclicker;

import me.frep.vulcan.spigot.EvictingList;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Auto Clicker",
        type = 'T',
        complexType = "Kurtosis",
        experimental = false,
        description = "Too low kurtosis"
)
public class AutoClickerT extends AbstractCheck {
    /**
     * Sliding window of the most recent 25 click delays; older entries are evicted as new ones
     * arrive.
     */
    private final EvictingList samples = new EvictingList(25);

    public AutoClickerT(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        long key = (long) args[0];
        Packet packet = (Packet) args[1];
        // Each helper call gets its own key, made by XORing args[0] with a fixed constant.
        long swingKey = key ^ 0x6e4b4f696f4eL;
        long bufferKey = key ^ 0x3f37240cecddL;
        long kurtosisKey = key ^ 0x1f5845378d54L;
        long failKey = key ^ 0x79cf5ff75a12L;
        long fullKey = key ^ 0x50600365d312L;
        // AutoClickerU's static array; whether it is null selects between the two branches below.
        String[] strings = AutoClickerU.getStrings();

        boolean swing = packet.isArmAnimation(new Object[] {swingKey});

        // With strings null, only arm-swing packets that are not exempt for AUTOCLICKER continue;
        // otherwise swings return at once and other packets continue.
        if (strings == null) {
            if (!swing) return;
            if (this.isExempt(new Object[] {ExemptType.AUTOCLICKER})) return;
        } else if (swing) return;

        long delay = this.data.getClickProcessor(new Object[]{}).getDelay(new Object[]{});
        long kurtosisArg;

        if (key >= 0L && strings == null) {
            // A gap over 5000 empties the window, so a pause never mixes into the distribution;
            // after a delay of 6000 the next 25 clicks must refill it.
            if (delay > 5000L) {
                samples.clear();
                return;
            }

            // A zero key skips sampling and passes the raw delay to getKurtosis instead of the
            // kurtosis key.
            if (key > 0L) {
                samples.add(delay);

                // Only evaluate once the sample window is full.
                if (!samples.isFull(new Object[]{fullKey})) return;
                kurtosisArg = kurtosisKey;
            } else kurtosisArg = delay;
        } else {
            if (delay == 5000L) return;
            kurtosisArg = kurtosisKey;
        }

        // A raw kurtosis of 12000 becomes 12.0, which is under the threshold of 13.
        double kurtosis = MathUtil.getKurtosis(new Object[]{kurtosisArg, samples}) / 1000D;

        if (strings == null) {
            // The return after this block skips the decay at the end, so a low reading never
            // lowers the buffer.
            if (kurtosis < 13D) {
                if (key <= 0L) {
                    fail(strings);
                } else if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    String message = alertPrefix + kurtosis;
                    fail(new Object[]{message, failKey});
                }
                return;
            }
        } else {
            if (kurtosis < 13D || kurtosis == 13D) return;
            String message = alertPrefix + kurtosis;
            fail(new Object[]{message, failKey});
            if (key < 0L) return;
        }

        // Reached when kurtosis is 13 or more with strings null, or after a failure with a
        // non-negative key in the other branch.
        decreaseBuffer(new Object[] {});
    }

    // XOR-decodes the string below with a rotating key.
    static {
        char[] chars = "".toCharArray();
        int index = 0;

        // Character i is XORed with 39 ^ mask, where the mask repeats every 7 characters; the
        // guard skips the loop for a zero-length array.
        if (chars.length > 0) do {
            int mask;

            switch (index % 7) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 12;
                    break;
                case 4:
                    mask = 67;
                    break;
                case 5:
                    mask = 28;
                    break;
                default:
                    mask = 57;
                    break;
            }

            chars[index] = (char) (chars[index] ^ (39 ^ mask));
            index++;
        } while (index < chars.length);

        alertPrefix = new String(chars).intern();
    }

    /**
     * Text placed before the kurtosis value in alert messages; assigned once by the static block
     * above.
     */
    private static final String alertPrefix;
}
