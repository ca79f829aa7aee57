/*
 * Flags an attack packet aimed at a different entity than the previous attack when it is the
 * second such target switch since the last flying packet or reset. The hits counter and
 * lastEntityId persist across calls to handle, so each instance tracks one stream of packets.
 * Flying packets clear hits, so the count covers the attacks sent between two movement updates.
 * Failure messages join the new and previous entity ids with the two strings built in the static
 * block.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Kill Aura", type = 'D', complexType = "Multi Aura", description = "Attacked two entities at once.", experimental = false)
public class KillAuraD extends AbstractCheck {
    /**
     * Filled once by the static initializer and read only when building the failure message: index
     * 1 goes before the new entity id, index 0 before the previous one.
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
                // Each char is XORed with a mask chosen by its position modulo 7, combined with a
                // fixed constant, so the pattern repeats every seven chars.
                switch (j % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 91;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (83 ^ mask));
                j++;
            } while (j < chars.length);
            strings[index++] = new String(chars).intern();
            if ((position += partLength) >= encodedLength) {
                break;
            }
            // The first segment is 8 chars long; each later segment's length is read from the char
            // just past the previous segment.
            partLength = encoded.charAt(position);
        }
        decryptedStrings = strings;
    }

    public KillAuraD(PlayerData data) {
        super(data);
    }

    /**
     * hits counts target switches since the last flying packet or reset; lastEntityId starts at 0
     * and holds the target of the latest attack that got past the key check.
     */
    private int hits, lastEntityId;

    @Override
    public void handle(Object[] args) {
        // args must hold a Long key at index 0 and a Packet at index 1; each key below is this key
        // XORed with a fixed constant and is passed to the matching accessor or to fail.
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];
        final long useEntityKey = key ^ 0x54d7eb4ad54L;
        final long flyingKey = key ^ 0x23ae6c2d3ca1L;
        // The flying key is split in two: the top 16 bits, kept to 0..65535 by the char cast
        // below, and the low 48 bits, which the left-then-right shift by 16 leaves with the top
        // bits zeroed.
        final int flyingKeyHigh = (int) (flyingKey >>> 48);
        final long flyingKeyLow = flyingKey << 16 >>> 16;
        final long actionKey = key ^ 0xb584f77e643L;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final long entityIdKey = key ^ 0x5b7481a4a626L;
        final int flowGuard = KillAuraK.getFlag();

        final boolean useEntity = packet.isUseEntity(new Object[]{useEntityKey});

        // a set flow guard only clears the counter on use-entity packets
        if (flowGuard != 0) {
            if (useEntity) {
                hits = 0;
            }
            return;
        }

        if (!useEntity) {
            // Any flying packet closes the window, so a single target switch per window never
            // flags.
            if (packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow})) {
                hits = 0;
            }
            return;
        }

        final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
        if (wrapper.getAction(new Object[]{actionKey}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
            return;
        }

        ExemptType[] exemptTypes = {
                ExemptType.CLIENT_VERSION,
                ExemptType.SERVER_VERSION
        };

        final boolean exempt = isExempt(new Object[]{exemptTypes});
        final int entityId = wrapper.getEntityId(new Object[]{entityIdKey});

        // A non-positive key returns before lastEntityId is updated, so that attack is not
        // remembered as the previous target.
        if (key <= 0L) {
            return;
        }

        // Example: after a flying packet with lastEntityId 5, attacking 7 makes hits 1 and then
        // attacking 9 makes hits 2, which fails; attacking 7 twice counts only once. An exempt
        // player's attacks are not counted but still move lastEntityId.
        if (entityId != lastEntityId && !exempt) {
            if (++hits > 1) {
                this.fail(new Object[]{decryptedStrings[1] + entityId + decryptedStrings[0] + lastEntityId, failKey});
            }
        }
        lastEntityId = entityId;
    }
}
