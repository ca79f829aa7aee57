/*
 * Flags clicking whose rhythm is too even. Delays from arm-animation packets that are not exempt
 * fill a window of 50. A delay over 5000 empties the window instead. A full window yields an
 * average and a standard deviation. A spread under 167 raises a shared buffer, which alerts once
 * it passes maxBuffer. A wider spread lowers it. The window is cleared after each verdict.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoclicker;

import com.google.common.collect.Lists;

import java.util.Deque;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Auto Clicker", type = 'B', complexType = "Deviation", experimental = false, description = "Too low standard deviation.")
public class AutoClickerB extends AbstractCheck {
    /**
     * The current window of click delays; it is cleared after each verdict and after any long
     * pause.
     */
    private final Deque<Long> history = Lists.newLinkedList();

    /**
     * Splits into two message fragments; the first has length 10, given as the newline char's
     * value.
     */
    private static final String[] alertParts = decodeAll("", '\n');

    public AutoClickerB(final PlayerData aiPlayer) {
        super(aiPlayer);
    }

    @Override
    public void handle(Object[] args) {

        // args[0] is the call key; the keys passed to the called methods are derived from it
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        if (!packet.isArmAnimation(new Object[]{key ^ 0x6e4b4f696f4eL})) return;
        if (this.isExempt(new Object[]{ExemptType.AUTOCLICKER})) return;

        final long delay = this.data.getClickProcessor(new Object[0]).getDelay(new Object[0]);

        // One pause longer than 5000 restarts the window, so breaks between bursts never enter the
        // deviation.
        if (delay <= 5_000L) {
            history.add(delay);
        } else {
            history.clear();
            return;
        }

        // Fifty samples give a steadier deviation than the 20 used by the rate checks.
        if (history.size() == 50) {

            // The average only appears in the message; the verdict rests on the deviation alone.
            final double average = MathUtil.getAverage(new Object[]{this.history, key ^ 0x25d5ac9bb655L});
            final double deviation = MathUtil.getStandardDeviation(new Object[]{this.history});

            // A low deviation means nearly identical gaps. One uniform window is not enough to
            // alert; the buffer must climb past maxBuffer over several windows.
            if (deviation < 167.0) {
                if (increaseBuffer(new Object[]{key ^ 0x3f37240cecddL}) > maxBuffer) {
                    final String message = alertParts[0] + average + alertParts[1] + deviation;
                    fail(new Object[]{message, key ^ 0x79cf5ff75a12L});
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
            history.clear();
        }
    }

    // The alert strings are packed into one XOR-masked string; every part after the first is prefixed by its length
    private static String[] decodeAll(final String packed, int length) {
        // Only two slots exist, so the packed string holds the two fragments.
        final String[] parts = new String[2];
        int count = 0;
        int index = 0;
        while (true) { if (packed.isEmpty()) { java.util.Arrays.fill(parts, ""); return parts; }
            // Example: a 10-char first part followed by char 3 and "xyz" takes chars 0 to 9, reads
            // length 3 at index 10, then takes indices 11 to 13 and stops at 14.
            parts[count++] = decode(packed.substring(index, index + length));
            index += length;
            if (index >= packed.length()) {
                return parts;
            }
            // The char's numeric value is used as the next fragment's length, not as text.
            length = packed.charAt(index);
            index++;
        }
    }

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The same scheme as the other checks, but with this class's own constant and mask
            // table.
            chars[i] = (char) (chars[i] ^ (73 ^ mask(i % 7)));
        }
        return new String(chars).intern();
    }

    private static int mask(final int position) {
        switch (position) {
            case 0:
                return 75;
            case 1:
                return 111;
            case 2:
                return 48;
            case 3:
                return 106;
            case 4:
                return 63;
            case 5:
                return 42;
            default:
                return 122;
        }
    }
}
