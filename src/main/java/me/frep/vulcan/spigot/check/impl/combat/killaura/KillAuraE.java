/*
 * Compares attack packets with arm-animation swings and flags when attacks run more than one ahead
 * of swings. The sign of the key and the value from KillAuraK.getFlowState pick the path: a zero
 * flow value clears the counters. A positive key counts attacks, zero and positive keys count
 * swings, and only a positive key checks the ratio on flying packets. The counters persist across
 * calls until one of the resets below, so the ratio covers everything since the last reset rather
 * than one tick.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Kill Aura", type = 'E', complexType = "No Swing", description = "Attacking without swinging.", experimental = false)
public class KillAuraE extends AbstractCheck {
    /**
     * Holds the two message parts used by both fail calls, built the same way as the other checks'
     * tables but with this class's own masks.
     */
    private static final String[] decryptedStrings;

    static {
        final String[] strings = new String[2];
        int index = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        int partLength = 8;
        int position = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
            position++;
            final char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 5;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (44 ^ mask));
                j++;
            } while (j < chars.length);
            strings[index++] = new String(chars).intern();
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
        decryptedStrings = strings;
    }

    public KillAuraE(PlayerData data) {
        super(data);
    }

    /**
     * attacks counts ATTACK use-entity packets and swings counts arm animations since the last
     * reset; both start at 0.
     */
    private int attacks, swings;

    @Override
    public void handle(Object[] args) {
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];
        final long armAnimationKey = key ^ 0x6e4b4f696f4eL;
        final long useEntityKey = key ^ 0x54d7eb4ad54L;
        final long flyingKey = key ^ 0x23ae6c2d3ca1L;
        final int flyingKeyHigh = (int) (flyingKey >>> 48);
        final long flyingKeyLow = flyingKey << 16 >>> 16;
        final long actionKey = key ^ 0xb584f77e643L;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final int flowKey = KillAuraK.getFlowState();

        final boolean useEntity = packet.isUseEntity(new Object[]{useEntityKey});

        // without a flow key the counters are cleared right away
        if (flowKey == 0) {
            // Swings survive only when the key is negative and the packet is not a use-entity;
            // attacks are always cleared.
            if (key >= 0L || useEntity) {
                swings = 0;
            }
            attacks = 0;
            return;
        }

        if (useEntity) {
            final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            // With a positive key an attack is counted and handling stops, so an attack packet is
            // never also judged as a swing or flying packet.
            if (key > 0L) {
                if (wrapper.getAction(new Object[]{actionKey}) == WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                    attacks++;
                }
                return;
            }
            // Non-positive keys instead store flowKey + 1 in the shared flow counter, which the
            // positive-key path reads before flagging, and go on to the swing test.
            AbstractCheck.setFlowCounter(flowKey + 1);
        }

        final boolean swing = packet.isArmAnimation(new Object[]{armAnimationKey});

        // a negative key compares the swing against the flow key
        if (key < 0L) {
            // The swing test gives 0 or 1, so with a flowKey of 1 or more this never fails;
            // afterwards attacks is either reset with swings once above 10 or overwritten with
            // flowKey.
            if ((swing ? 1 : 0) > flowKey) {
                this.fail(new Object[]{decryptedStrings[1] + attacks + decryptedStrings[0] + swings, failKey});
            }
            if (attacks > 10) {
                swings = 0;
                attacks = 0;
            } else {
                attacks = flowKey;
            }
            return;
        }

        // Swings are counted here for zero and positive keys and end handling, so a swing packet
        // never reaches the flying test.
        if (swing) {
            swings++;
            return;
        }

        final boolean flying = packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow});

        // a zero key only resets, it never flags
        if (key == 0L) {
            // The flying test gives only 0 or 1, so with a flowKey of 2 or more this never
            // returns, while a negative flowKey always returns.
            if ((flying ? 1 : 0) >= flowKey) {
                return;
            }
            // Resets when attacks lead swings by two or more, or swings pass 10, without flagging.
            if (attacks > swings + 1 || swings > 10) {
                swings = 0;
                attacks = 0;
            }
            return;
        }

        // Only flying packets are judged, and only while the shared flow counter is below 2.
        if (!flying || AbstractCheck.getFlowCounter() >= 2) {
            return;
        }

        // Example: 3 attacks and 1 swing gives 3 > 2 and fails; 2 attacks and 1 swing passes, so
        // one attack without a swing is allowed.
        if (attacks > swings + 1) {
            this.fail(new Object[]{decryptedStrings[1] + attacks + decryptedStrings[0] + swings, failKey});
        }

        // Counts carry over flying packets until either passes 10, which keeps them bounded and
        // starts a new window.
        if (attacks > 10 || swings > 10) {
            swings = 0;
            attacks = 0;
        }
    }
}
