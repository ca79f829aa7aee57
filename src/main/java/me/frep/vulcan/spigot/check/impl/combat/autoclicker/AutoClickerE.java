/*
 * Scores click timing by variance: on non-exempt arm-swing packets it adds the click processor's
 * latest delay to a sample, and at 50 delays it takes MathUtil's variance divided by 1000. Below
 * 28.2 the buffer grows and fail runs once it exceeds maxBuffer; otherwise the buffer shrinks. The
 * sample is cleared after scoring and on any delay above 5000.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoclicker;

import com.google.common.collect.Lists;

import java.util.Deque;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Auto Clicker", type = 'E', complexType = "Variance", experimental = false, description = "Too low variance.")
public class AutoClickerE extends AbstractCheck {

    /**
     * Click delays since the last score or reset; never more than 50, since the sample is scored
     * and cleared at that size.
     */
    private final Deque delays;
    private static final String prefix;

    public AutoClickerE(final PlayerData data) {
        super(data);
        this.delays = Lists.newLinkedList();
    }

    @Override
    public void handle(final Object[] objects) {
        // The long is xored with fixed constants to give the extra argument for each helper call.
        final long key = (long)objects[0];
        final Packet packet = (Packet)objects[1];
        final long arg = key ^ 0x6e4b4f696f4eL;
        final long arg2 = key ^ 0x3f37240cecddL;
        final long arg3 = key ^ 0x79cf5ff75a12L;
        final long arg4 = key ^ 0x1f2337e88284L;
        final String[] flags = AutoClickerU.getStrings();
        final boolean armAnimation = packet.isArmAnimation(new Object[] { arg });
        // With flags null only non-exempt arm swings continue; with flags set, arm swings return
        // early.
        if (flags == null) {
            if (!armAnimation) {
                return;
            }
            if (this.isExempt(new Object[] { ExemptType.AUTOCLICKER })) {
                return;
            }
        }
        else if (armAnimation) {
            return;
        }
        final long smallTime = this.data.getClickProcessor(new Object[0]).getDelay(new Object[0]);
        // Only a positive key with flags null records delays.
        if (key <= 0L || flags != null) {
            return;
        }
        // delays above five seconds reset the sample
        if (smallTime > 5000L) {
            this.delays.clear();
            return;
        }
        this.delays.add(smallTime);
        // Scoring waits for exactly 50 delays: the 49th add returns, and the 50th continues.
        if (this.delays.size() != 50) {
            return;
        }
        // Dividing by 1000 scales the variance before the 28.2 threshold; e.g. a raw variance of
        // 25000 gives 25.0, which is below it.
        final double variance = MathUtil.getVariance(new Object[] { arg4, this.delays }) / 1000.0;
        if (variance < 28.2) {
            // Fail runs only when the raised buffer exceeds maxBuffer, with the scaled variance
            // appended to the prefix.
            if (this.increaseBuffer(new Object[] { arg2 }) > maxBuffer) {
                this.fail(new Object[] { String.valueOf(AutoClickerE.prefix) + variance, arg3 });
            }
        }
        else {
            this.decreaseBuffer(new Object[0]);
        }
        // Each score starts a fresh sample of 50 rather than sliding.
        this.delays.clear();
    }

    static {
        final char[] chars = "".toCharArray();
        int index = 0;
        // each character is xored with the seed and a key picked by its position
        if (chars.length > 0) do {
            final int mask;
            switch (index % 7) {
                case 0: {
                    mask = 119;
                    break;
                }
                case 1: {
                    mask = 38;
                    break;
                }
                case 2: {
                    mask = 108;
                    break;
                }
                case 3: {
                    mask = 21;
                    break;
                }
                case 4: {
                    mask = 8;
                    break;
                }
                case 5: {
                    mask = 43;
                    break;
                }
                default: {
                    mask = 33;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ (100 ^ mask));
            ++index;
        } while (index < chars.length);
        prefix = new String(chars).intern();
    }
}
