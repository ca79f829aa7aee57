/*
 * Runs on each position packet and flags when isOnGround and isServerOnGround are both true but
 * isPredictedGround is false, unless one of five exemptions applies. Each such packet raises the
 * buffer and every other position packet lowers it. fail is called once the buffer passes
 * maxBuffer, with debug text built from the two-entry table that the static block fills.
 */
package me.frep.vulcan.spigot.check.impl.player.groundspoof;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Ground Spoof", type = 'B', complexType = "Spoof", description = "Spoofed OnGround value.")
public class GroundSpoofB extends AbstractCheck {
    /**
     * Static array shared by all instances, reset to null during class initialisation.
     */
    private static int[] cachedValues;
    private static final String[] STRINGS;

    // Decodes the XOR-masked string table, read in length-prefixed chunks.
    static {
        final String[] decoded = new String[2];
        int index = 0;
        final String encoded = "";
        final int length = encoded.length();
        int chunkLength = 8;
        setCachedValues(null);
        int position = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                final int mask;
                switch (j % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                // The same seven-step mask cycle as the fall-distance check, but combined with
                // 127, so character 0 is XORed with 127 ^ 42, which is 85.
                chars[j] = (char) (chars[j] ^ (127 ^ mask));
            } while (++j < chars.length);
            decoded[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                break;
            }
            // Chunk lengths after the first come from the character that follows each chunk.
            chunkLength = encoded.charAt(position);
        }
        STRINGS = decoded;
    }

    public GroundSpoofB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long positionKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        // Any packet that is not a position packet returns at once and leaves the buffer
        // untouched.
        if (!packet.isPosition(new Object[]{positionKey})) return;

        final boolean ground = this.data.getPositionProcessor(new Object[0]).isOnGround(new Object[0]);
        final boolean serverGround = this.data.getPositionProcessor(new Object[0]).isServerOnGround(new Object[0]);
        final boolean prediction = this.data.getPositionProcessor(new Object[0]).isPredictedGround(new Object[0]);

        // Only these five exemptions apply here; types such as LIQUID or TELEPORT do not stop this
        // check.
        final boolean clientConditions = isExempt(new Object[]{new ExemptType[] {
                ExemptType.FLIGHT,
                ExemptType.CREATIVE,
                ExemptType.BOAT,
                ExemptType.SHULKER,
                ExemptType.SHULKER_BOX
        }});

        // Both ground flags must be true and the prediction false in the same packet; any other
        // mix, or an exemption, takes the else branch and lowers the buffer.
        if (ground && !prediction && serverGround
                && !clientConditions) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                // The debug text carries the two booleans that disagreed, each preceded by a table
                // entry.
                final String debug = STRINGS[1] + ground + STRINGS[0] + prediction;
                fail(new Object[]{debug, failKey});
            }
        } else
            decreaseBuffer(new Object[0]);
    }

    public static void setCachedValues(int[] values) {
        cachedValues = values;
    }

    public static int[] getCachedValues() {
        return cachedValues;
    }
}
