/*
 * Runs on each position packet and compares the fall distance tracked by the position processor
 * with the fall distance reported by the player object. A mismatch counts only when
 * isServerOnGround and isTouchingGround are both true, the reported fall distance is under 3.0,
 * and none of the listed exemptions apply. Counted packets raise the buffer and other position
 * packets lower it. fail is called once the buffer passes maxBuffer, with debug text built from
 * the two-entry table that the static block fills.
 */
package me.frep.vulcan.spigot.check.impl.player.groundspoof;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Ground Spoof", type = 'A', complexType = "Distance", experimental = true, description = "Spoofed fall distance.")
public class GroundSpoofA extends AbstractCheck {
    /**
     * Static, so one array is shared by every instance; class initialisation sets it to null
     * through setCachedChecks.
     */
    private static AbstractCheck[] cachedChecks;
    /**
     * Two-entry table filled once by the static block; handle places entries 1 and 0 before the
     * two fall distances.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked string table, read in length-prefixed chunks.
    static {
        final String[] decoded = new String[2];
        int index = 0;
        final String encoded = "";
        final int length = encoded.length();
        int chunkLength = 8;
        setCachedChecks(null);
        int position = -1;
        // With empty table text, every slot is filled at once and the loop stops before any
        // substring call.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                final int mask;
                switch (j % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 105;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                // The mask repeats every seven characters, so character 8 uses case 1 and is XORed
                // with 2 ^ 56, which is 58.
                chars[j] = (char) (chars[j] ^ (2 ^ mask));
            } while (++j < chars.length);
            decoded[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                break;
            }
            // The character right after each chunk holds the next chunk's length; the position++
            // at the top of the loop steps past it.
            chunkLength = encoded.charAt(position);
        }
        STRINGS = decoded;
    }

    public GroundSpoofA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        // Each callee gets its own value, made by XORing the incoming key with a fixed constant.
        final long positionKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long touchingGroundKey = key ^ 0xdb056bcdf65L;
        final long failKey = key ^ 0x79cf5ff75a12L;
        if (packet.isPosition(new Object[]{positionKey})) {
            final double computedFallDistance = this.data.getPositionProcessor(new Object[0]).getFallDistance(new Object[0]);
            final double fallDistance = this.data.getPlayer(new Object[0]).getFallDistance();
            final boolean ground = this.data.getPositionProcessor(new Object[0]).isServerOnGround(new Object[0]);
            final boolean prediction = this.data.getPositionProcessor(new Object[0]).isTouchingGround(new Object[]{touchingGroundKey});

            // The gap between the two fall values, minus the reported value. For computed 5.0 and
            // reported 1.0 this is 4.0 - 1.0 = 3.0, above the 1.0 limit; for 1.5 and 0.5 it is
            // 0.5, which passes.
            final double verbose = Math.abs(computedFallDistance - fallDistance) - fallDistance;

            final boolean clientConditions = isExempt(new Object[]{new ExemptType[] {
                    ExemptType.FLIGHT,
                    ExemptType.CREATIVE,
                    ExemptType.WEB,
                    ExemptType.CLIMBABLE,
                    ExemptType.LIQUID,
                    ExemptType.SLOW_FALLING,
                    ExemptType.GLIDING,
                    ExemptType.BOAT,
                    ExemptType.ALLOW_FLIGHT,
                    ExemptType.VOID,
                    ExemptType.RESPAWN,
                    ExemptType.DEATH,
                    ExemptType.DEAD,
                    ExemptType.HONEY,
                    ExemptType.VEHICLE,
                    ExemptType.ELYTRA,
                    ExemptType.BED,
                    ExemptType.ENDER_PEARL,
                    ExemptType.NEAR_GROUND,
                    ExemptType.CANCELLED_PLACE,
                    ExemptType.PLACED_SLIME,
                    ExemptType.CANCELLED_BREAK,
                    ExemptType.TELEPORT,
                    ExemptType.BLOCK_BREAK}});

            // A packet counts only when all four conditions hold and no exemption applies; any one
            // failing condition makes it exempt.
            final boolean exempt = !(verbose > 1.0
                    && fallDistance < 3.0
                    && ground
                    && prediction)
                    || clientConditions;


            // Exempt packets lower the buffer and return, so the buffer climbs only while counted
            // packets outnumber clean ones.
            if (exempt) {
                decreaseBuffer(new Object[0]);
                return;
            }

            // Only a buffer value strictly above maxBuffer calls fail.
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                final String debug = STRINGS[1] + fallDistance + STRINGS[0] + computedFallDistance;

                fail(new Object[]{debug, failKey});
            }
        }
    }

    public static void setCachedChecks(AbstractCheck[] checks) {
        cachedChecks = checks;
    }

    public static AbstractCheck[] getCachedChecks() {
        return cachedChecks;
    }
}
