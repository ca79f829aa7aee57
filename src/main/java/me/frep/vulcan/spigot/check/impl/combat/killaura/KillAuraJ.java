/*
 * Flags attacks sent at a fixed rhythm by counting movement (flying) packets between consecutive
 * attacks and checking how often that count repeats. handle expects a Long key and a Packet. The
 * key is XORed into separate keys for the packet, buffer and flag calls. The counters live in
 * instance fields across calls, so the packets must arrive in order for the gap counts to mean
 * anything.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Kill Aura", type = 'J', complexType = "Frequency", experimental = false, description = "Attack frequency.")
public class KillAuraJ extends AbstractCheck {

    /**
     * hitCount counts flying packets since the last attack, and lastHitCount keeps the count from
     * the attack before. streak counts repeated gaps within a window whose size tickCounter
     * tracks.
     */
    private int hitCount, lastHitCount, streak, tickCounter;

    private static final String INFO_PREFIX;

    // decodes the prefix of the flag info
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 23;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 80;
                    break;
                default:
                    mask = 102;
                    break;
            }
            // Each char is XORed with a value picked by its index mod 7, so the mask pattern
            // repeats every seven chars.
            chars[index] = (char) (chars[index] ^ (67 ^ mask));
            index++;
        } while (index < chars.length);
        INFO_PREFIX = new String(chars).intern();
    }

    public KillAuraJ(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] o) {
        long key = (Long) o[0];
        Packet packet = (Packet) o[1];

        // keys handed on to the keyed accessors
        long bufferKey = key ^ 0x3f37240cecddL, useEntityKey = key ^ 0x54d7eb4ad54L,
                flyingKey = key ^ 0x23ae6c2d3ca1L;
        // The flying key is split into two parts. Its top 16 bits go into an int, which is
        // narrowed again through char at the call. Its low 48 bits stay in the long.
        int flyingKeyHigh = (int) (flyingKey >>> 48);
        long flyingKeyLow = flyingKey << 16 >>> 16, actionKey = key ^ 0xb584f77e643L,
                flagKey = key ^ 0x79cf5ff75a12L;

        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            WrappedPacketInUseEntity wPInUseEntity = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));

            if (wPInUseEntity.getAction(new Object[]{actionKey}) == WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                final double reach = data.getCombatProcessor(new Object[0]).getReach(new Object[0]);

                // An attack counts toward the window only if reach is above 7.2 and both the
                // current and the previous gap hold at most 3 flying packets. Attacks that do not
                // count still shift the gap counts below.
                if (reach > 7.2 && hitCount < 4 && lastHitCount < 4) {
                    if (hitCount == lastHitCount)
                        ++streak;
                    // With 30 counted attacks in a window, streak must reach 29, so at most one
                    // gap may differ from the one before it. For example, thirty gaps of exactly
                    // two flying packets give 29 or 30 and raise the buffer.
                    if (++tickCounter == 30) {
                        if (streak > 28) {
                            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                                fail(new Object[]{INFO_PREFIX + streak, flagKey});
                            }
                        } else {
                            decreaseBuffer(new Object[0]);
                        }

                        streak = 0;
                        tickCounter = 0;
                    }
                }

                // This runs after every attack, counted or not, so each gap is compared only with
                // the gap just before it.
                lastHitCount = hitCount;
                hitCount = 0;
            }
        } else if (packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow})) {
            hitCount++;
        }
    }
}
