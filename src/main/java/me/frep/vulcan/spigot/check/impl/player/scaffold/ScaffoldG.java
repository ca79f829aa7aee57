/*
 * Flags block placements that bridge in quick succession while the player barely moves
 * horizontally and has low rotation sensitivity. handle derives per-callee keys from the incoming
 * key, ignores anything that isn't an uncancelled solid block placement, and asks BlockUtil
 * whether the placement bridges. For bridging placements it measures the time since the previous
 * one using lastTime, raises or lowers the inherited buffer, and fails once the buffer passes
 * maxBuffer. The static initializer fills decodedStrings, which supplies the fragments of the
 * failure message.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold",
           type = 'G',
           complexType = "Speed",
           experimental = false,
           description = "Bridging too quickly.")
public class ScaffoldG extends AbstractCheck {

    /**
     * Time of the previous bridging placement; it starts at 0, so the first timeDiff equals the
     * current time reading.
     */
    private long lastTime;

    public ScaffoldG(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {

        // args must hold a long key followed by a Packet, or these casts throw ClassCastException.
        long key = (long)args[0];

        final Packet packet = (Packet)args[1];

        // Each callee receives the key XORed with its own constant instead of the raw key.
        long placeKey = key ^ 0x6c5cbca30146L;
        long bridgeKey = key ^ 0x772613e66f7L;
        long bufferKey = key ^ 0x3f37240cecddL;
        long failKey = key ^ 0x79cf5ff75a12L;

        if (!packet.isBlockPlace(new Object[]{placeKey})) {
            return;
        }

        final BlockPlaceEvent event = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);
        // Cancelled or non-solid placements return before the bridging test and leave lastTime
        // untouched.
        if (event.isCancelled() || !event.getBlock().getType().isSolid()) {
            return;
        }

        final boolean placed = BlockUtil.isBridging(new Object[]{event, bridgeKey});

        if (placed) {
            final long timeDiff = getCurrentTime(new Object[0]) - this.lastTime;
            final float sensitivity = data.getRotationProcessor(new Object[0]).getSensitivity(new Object[0]);
            final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            final boolean exempt = BlockUtil.isExemptBlock(event.getBlock().getType());

            // deltaXZ must be strictly between 0 and 0.001, so standing fully still does not
            // count. For example, deltaXZ 0.0005, timeDiff 200 and sensitivity 1.5 on a non-exempt
            // block raise the buffer.
            if (deltaXZ < 0.001 && deltaXZ > 0.0 && timeDiff < 300 && sensitivity < 3f && !exempt) {

                // Because the comparison is strict, isolated matches do not fail, and any
                // non-matching bridging placement decays the buffer.
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    fail(new Object[]{decodedStrings[2] + sensitivity + decodedStrings[0] + timeDiff + decodedStrings[1] + deltaXZ, failKey});
                }
            } else {
                decreaseBuffer(new Object[0]);
            }

            // Only bridging placements reset the timer, so non-bridging placements in between do
            // not shorten timeDiff.
            this.lastTime = getCurrentTime(new Object[0]);
        }
    }

    private static final String[] decodedStrings;

    private static int state;
    private static final int decodeIndex = 7;
    private static final int xorIndex = 9;
    static {
        String[] strings = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();

        char chunkLength = decodeIndex;
        int offset = -1;
        setState(34);

        // Each chunk's length comes from the character just before it, except the first, which
        // uses decodeIndex.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
            offset = offset + 1;
            char[] charArray = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;

            // each character is XORed with a key that depends on its position
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 32;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 15;
                        break;
                }
                // The mask depends on index modulo 7 and is combined with xorIndex before it is
                // applied.
                charArray[index] = (char) (charArray[index] ^ (xorIndex ^ mask));
                index++;
            } while (index < charArray.length);

            strings[count] = new String(charArray).intern();
            count = count + 1;
            offset = offset + chunkLength;
            if (offset >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        decodedStrings = strings;
    }

    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }

    /**
     * Returns 124 only when state is 0; the initializer sets state to 34.
     */
    public static int getStateCode() {
        int value = getState();
        if (value == 0) {
            return 124;
        }
        return 0;
    }

}
