/*
 * Flags clicking whose rate lands too close to a whole number. Delays from arm-animation packets
 * that are not exempt fill a window of 20. A delay over 5000 clears the window. A full window
 * gives a CPS value, and its distance from the nearest integer is measured. Under 0.08 the buffer
 * rises and alerts past maxBuffer. Otherwise the buffer falls. The window is cleared after each
 * verdict.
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

@CheckInfo(name = "Auto Clicker", type = 'C', complexType = "Rounded", experimental = false, description = "Rounded CPS values.")
public class AutoClickerC extends AbstractCheck {

    private final Deque<Long> history = Lists.newLinkedList();

    private static final String alertPrefix = decode("");

    public AutoClickerC(final PlayerData aiPlayer) {
        super(aiPlayer);
    }

    @Override
    public void handle(Object[] args) {

        // args[0] is the call key; the keys passed to the called methods are derived from it
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];


        if (!packet.isArmAnimation(new Object[]{key ^ 0x6e4b4f696f4eL})) return;
        if (this.isExempt(new Object[]{ExemptType.AUTOCLICKER})) return;

        final long clickDelay = this.data.getClickProcessor(new Object[0]).getDelay(new Object[0]);

        // As in check B, a long pause discards the partial window so idle time cannot skew the
        // rate.
        if (clickDelay <= 5_000L) {
            history.add(clickDelay);
        } else {
            history.clear();
            return;
        }

        if (history.size() == 20) {

            final double cps = MathUtil.getCps(new Object[]{history});
            // Math.round returns a long, and subtracting the double gives the gap as a double. For
            // cps 10.05 the gap is 0.05; for 10.5 it rounds up to 11 and gives 0.5.
            final double deviation = Math.abs(Math.round(cps) - cps);

            // A gap of 0.08 or more lowers the buffer, so an occasional near-integer window from a
            // normal player tends to be worked off.
            if (deviation < 0.08) {

                if (increaseBuffer(new Object[]{key ^ 0x3f37240cecddL}) > maxBuffer) {
                    final String message = alertPrefix + deviation;
                    this.fail(new Object[]{message, key ^ 0x79cf5ff75a12L});
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
            history.clear();
        }
    }

    // Strings are stored XOR-masked and unmasked once when the class loads
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with 72 and the mask for its position modulo 7.
            chars[i] = (char) (chars[i] ^ (72 ^ mask(i % 7)));
        }
        return new String(chars).intern();
    }

    private static int mask(final int position) {
        // Positions 0 to 5 have their own cases; 6, the only other value i % 7 gives, falls to the
        // default.
        switch (position) {
            case 0:
                return 97;
            case 1:
                return 52;
            case 2:
                return 80;
            case 3:
                return 120;
            case 4:
                return 99;
            case 5:
                return 125;
            default:
                return 79;
        }
    }
}
