/*
 * Flags attacks whose intervals are nearly identical. Each attack that is not exempt as FAST
 * records the milliseconds since the previous counted attack. A gap over 5000 ms discards the
 * samples and restarts the timing. After ten intervals, the spread between the longest and
 * shortest decides whether the buffer rises or falls, and then the samples are cleared. The static
 * flag methods share one static int and play no part in the attack handling.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import com.google.common.collect.Lists;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import java.util.Collections;
import java.util.List;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Kill Aura", type = 'K', complexType = "Pattern", description = "Attack pattern.")
public class KillAuraK extends AbstractCheck {

    /**
     * A raw list of boxed Long intervals. It is cleared as soon as it reaches ten entries, so it
     * never holds more than ten.
     */
    private final List timestamps = Lists.newArrayList();
    /**
     * The time of the previous counted attack. Non-attack packets and exempt attacks leave it
     * unchanged.
     */
    private long lastTime;

    private static final String INFO_PREFIX;

    static {
        if (getFlag() != 0) {
            setFlag(48);
        }

        // decodes the prefix of the flag info
        char[] chars = "".toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 112;
                    break;
                case 4:
                    mask = 96;
                    break;
                case 5:
                    mask = 23;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (96 ^ mask));
            index++;
        } while (index < chars.length);
        INFO_PREFIX = new String(chars).intern();
    }

    public KillAuraK(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] o) {
        long key = (Long) o[0];
        Packet packet = (Packet) o[1];

        // keys handed on to the keyed accessors
        long bufferKey = key ^ 0x3f37240cecddL, useEntityKey = key ^ 0x54d7eb4ad54L,
                actionKey = key ^ 0xb584f77e643L,
                flagKey = key ^ 0x79cf5ff75a12L;

        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            WrappedPacketInUseEntity wPInUseEntity = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));

            if (wPInUseEntity.getAction(new Object[]{actionKey}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK)
                return;

            if (isExempt(new Object[]{ExemptType.FAST}))
                return;

            long time = getCurrentTime(new Object[0]) - lastTime;

            // A pause over five seconds drops the partial sample set. The interval itself is not
            // added, and lastTime restarts here so the next gap is measured from this attack.
            if (time > 5000L) {
                timestamps.clear();
                lastTime = getCurrentTime(new Object[0]);
                return;
            }

            timestamps.add(time);

            if (timestamps.size() == 10) {
                // Sorting puts the shortest interval at index 0 and the longest at the end, so
                // delay is the range of the ten intervals.
                Collections.sort(timestamps);

                final long lastSecond = (Long) this.timestamps.get(this.timestamps.size() - 1);
                final long firstSecond = (Long) this.timestamps.get(0);

                final long delay = lastSecond - firstSecond;

                // For example, intervals from 100 to 140 ms give a delay of 40, which is under 50,
                // so the buffer rises. Intervals from 100 to 160 ms give 60, so the buffer falls.
                if (delay < 50L) {
                    if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                        fail(new Object[]{INFO_PREFIX + delay, flagKey});
                    }
                } else {
                    decreaseBuffer(new Object[0]);
                }

                timestamps.clear();
            }

            // This is also set after the attack that completes a set, so the next set measures
            // from that attack.
            lastTime = getCurrentTime(new Object[0]);
        }
    }

    public static void setFlag(int flag) {
        KillAuraK.flagState = flag;
    }

    public static int getFlag() {
        return flagState;
    }

    /**
     * Returns 69 while the flag is 0. Otherwise the result is 0, because 36 & 3 is already 0.
     */
    public static int getFlowState() {
        if (KillAuraK.getFlag() == 0) {
            return 69;
        }

        return 36 & 3 & 34 & 0;
    }

    private static int flagState;

}
