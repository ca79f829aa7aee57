/*
 * Flags bridging block placements made in quick succession while the player's pitch is below a
 * fixed angle. Only solid, uncancelled placements that count as bridging are measured. Each one
 * compares the time since the previous bridging placement with the current pitch and raises or
 * lowers the inherited buffer. It fails the check once that buffer passes maxBuffer, then stores
 * the placement time for the next comparison.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", type = 'F', complexType = "Pitch", experimental = false, description = "Invalid pitch.")
public class ScaffoldF extends AbstractCheck {

    /**
     * Time of the last bridging placement; it starts at zero, so the first delta equals the
     * current time value.
     */
    private long placeTime;
    /**
     * Static, so one value is shared by every instance; stateMask reads it.
     */
    private static int state;
    private static final String[] decodedStrings;

    static {
        setState(0);
        decodedStrings = decode("", 6, 73, new int[]{120, 95, 52, 52, 7, 114, 111});
    }

    public ScaffoldF(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {

        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];

        final long placeKey = key ^ 0x6c5cbca30146L;
        final long bridgeKey = key ^ 0x772613e66f7L;
        final long keyXor = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        if (!packet.isBlockPlace(new Object[]{placeKey})) return;

        // The Block Place event from the player.
        final BlockPlaceEvent e = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);

        if (e.isCancelled() || !e.getBlock().getType().isSolid()) return;

        // Only bridging placements are checked.
        final boolean placeCheck = BlockUtil.isBridging(new Object[]{e, bridgeKey});

        if (placeCheck) {

            // Read before placeTime is overwritten at the end, so it is the gap to the previous
            // bridging placement.
            final long lastPlaceDelta = getCurrentTime(new Object[0]) - placeTime;
            final float pitch = data.getRotationProcessor(new Object[0]).getPitch(new Object[0]);
            // 1 for block types BlockUtil reports as exempt, otherwise 0.
            final int type = BlockUtil.isExemptBlock(e.getBlock().getType()) ? 1 : 0;

            // Check the player's pitch to see if the pitch is valid or invalid in comparison to the last time they scaffolded. If it was really quick and the pitch is low, then its invalid.
            boolean invalidPitch = pitch < 60.0F && lastPlaceDelta < 300L;

            // Special block types never count towards the buffer.
            if (invalidPitch && type == 0) {
                // Example: pitch 45 with a gap of 200 raises the buffer, while pitch 70 or a gap
                // of 300 lowers it; fail runs only once the result exceeds maxBuffer.
                if (increaseBuffer(new Object[]{keyXor}) > maxBuffer) {
                    final String message = decodedStrings[0] + pitch + decodedStrings[1] + lastPlaceDelta;
                    this.fail(new Object[]{message, failKey});
                }
            } else {
                // Exempt blocks reach this branch even with an invalid pitch, so they lower the
                // buffer.
                this.decreaseBuffer(new Object[0]);
            }

            // Updated on every bridging placement, flagged or not, so the next gap is measured
            // from the latest one.
            this.placeTime = getCurrentTime(new Object[0]);
        }
    }

    // Splits the encoded text into length-prefixed chunks and unmasks each one.
    private static String[] decode(String encoded, int firstLength, int mask, int[] table) {
        String[] result = new String[2];
        int count = 0;
        int chunkLength = firstLength;
        int offset = -1;

        // Pre-incrementing offset from -1 skips the length character before each later chunk;
        // empty input returns at once.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(result, ""); return result; }
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

            int index = 0;
            do {
                // The table index wraps modulo 7, so the key pattern repeats every seven
                // characters.
                chars[index] = (char) (chars[index] ^ (mask ^ table[index % 7]));
                index++;
            } while (index < chars.length);

            result[count++] = new String(chars).intern();

            // The character after each chunk gives the next chunk's length; the end of input stops
            // the loop.
            if ((offset += chunkLength) < encoded.length()) {
                chunkLength = encoded.charAt(offset);
            } else {
                return result;
            }
        }
    }

    public static void setState(int s) {
        state = s;
    }

    public static int getState() {
        return state;
    }

    /**
     * Returns 126 while the shared state is 0 and 0 for any other value.
     */
    public static int stateMask() {
        return getState() == 0 ? 126 : 0;
    }
}
