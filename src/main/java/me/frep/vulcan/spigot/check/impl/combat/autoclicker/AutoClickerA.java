/*
 * Flags a player whose clicks come too fast. Each arm-animation packet that is not exempt adds the
 * click processor's current delay to a window of 20 samples. When the window fills,
 * MathUtil.getCps turns it into a clicks-per-second figure. A value above Config.MAX_CPS raises an
 * alert straight away, with no buffer. The window is then emptied, so each verdict uses 20 fresh
 * clicks.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoclicker;

import com.google.common.collect.Lists;

import java.util.Deque;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Auto Clicker", type = 'A', complexType = "Limit",  description = "Clicking too quickly.")
public class AutoClickerA extends AbstractCheck {

    /**
     * Click delays for the current window, oldest first; this check owns it and clears it after
     * every verdict.
     */
    private final Deque<Long> history = Lists.newLinkedList();

    /**
     * Decoded once when the class initialises and reused as the start of every alert message.
     */
    private static final String alertPrefix = decode("");

    public AutoClickerA(final PlayerData aiPlayer) {
        super(aiPlayer);
    }


    @Override
    public void handle(Object[] args) {

        // args[0] is the call key; the keys passed to the called methods are derived from it
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        if (!packet.isArmAnimation(new Object[]{key ^ 0x6e4b4f696f4eL})) return;
        if (this.isExempt(new Object[]{ExemptType.AUTOCLICKER})) return;

        // Unlike checks B and C, no delay is too long to join the window here.
        final long clickDelay = this.data.getClickProcessor(new Object[0]).getDelay(new Object[0]);

        history.add(clickDelay);

        // The test is for exactly 20, and clearing follows each check, so the window never grows
        // past that.
        if (history.size() == 20) {

            final double cps = MathUtil.getCps(new Object[]{history});

            // The key must also be non-negative before the alert is raised.
            if (key >= 0L && cps > Config.MAX_CPS) {
                final String message = alertPrefix + cps;
                fail(new Object[]{message, key ^ 0x79cf5ff75a12L});
            }
            history.clear();
        }
    }

    // Strings are stored XOR-masked and unmasked once when the class loads
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with 1 and a mask that repeats every seven positions, so decoding
            // a string twice gives back the original.
            chars[i] = (char) (chars[i] ^ (1 ^ mask(i % 7)));
        }
        return new String(chars).intern();
    }

    private static int mask(final int position) {
        // Called only with i % 7, so the default branch serves position 6.
        switch (position) {
            case 0:
                return 114;
            case 1:
                return 100;
            case 2:
                return 14;
            case 3:
                return 103;
            case 4:
                return 118;
            case 5:
                return 109;
            default:
                return 73;
        }
    }
}
