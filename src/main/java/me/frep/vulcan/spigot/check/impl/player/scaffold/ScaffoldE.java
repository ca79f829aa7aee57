/*
 * Flags sharp yaw changes made just after a bridging block placement. A solid, uncancelled block
 * placement records whether it was bridging and the time since the previous such placement, and
 * resets a count of movement packets. Each following flying packet raises that count, and only the
 * first two are tested. The test compares the yaw delta and yaw acceleration from the rotation
 * processor against fixed limits. A hit raises the inherited buffer, which fails the check above
 * maxBuffer, and a miss lowers it.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", type = 'E', complexType = "Rotations [2]", experimental = false, description = "Invalid rotations.")
public class ScaffoldE extends AbstractCheck {

    /**
     * lastPlaceTime is updated on every solid, uncancelled placement, bridging or not, and
     * placeDelta holds the gap between the two most recent ones.
     */
    private long lastPlaceTime, placeDelta;
    /**
     * Bridging result of the latest counted placement; it applies to every flying packet until the
     * next placement replaces it.
     */
    private boolean matched;
    /**
     * Flying packets seen since the last counted placement.
     */
    private int streak;
    /**
     * Static, so a single array is shared by every instance and reached only through setState and
     * getState.
     */
    private static int[] state;
    private static final String[] decodedStrings;

    static {
        setState(new int[4]);
        decodedStrings = decode("", 12, 64, new int[]{47, 108, 82, 6, 88, 126, 76});
    }

    public ScaffoldE(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {

        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];

        final long placeKey = key ^ 0x6c5cbca30146L;
        final long bridgeKey = key ^ 0x772613e66f7L;
        final long keyXor = key ^ 0x3f37240cecddL;
        final long flyingKey = key ^ 0x23ae6c2d3ca1L;
        final int flyingKeyHigh = (int) (flyingKey >>> 48);
        final long flyingKeyLow = flyingKey << 16 >>> 16;
        final long failKey = key ^ 0x79cf5ff75a12L;

        if (packet.isBlockPlace(new Object[]{placeKey})) {

            final BlockPlaceEvent placeEvent = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);

            if (placeEvent.isCancelled() || !placeEvent.getBlock().getType().isSolid()) return;

            matched = BlockUtil.isBridging(new Object[]{placeEvent, bridgeKey});
            // Taken before lastPlaceTime is overwritten, so it measures the gap to the previous
            // placement; lastPlaceTime starts at zero, so the first delta equals the current time
            // value.
            placeDelta = getCurrentTime(new Object[0]) - lastPlaceTime;
            streak = 0;
            lastPlaceTime = getCurrentTime(new Object[0]);
            return;
        }

        final boolean flying = packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow});

        if (!flying) return;

        // Incremented before any other test, so flying packets still use up the window when the
        // placement was not bridging; after a placement the first packet makes it 1, the second 2,
        // and the third reaches 3 and is ignored.
        streak += 1;

        // Only the first two rotations after a placement are checked.
        if (streak >= 3) return;

        // Example: placements 350 apart pass, while gaps of 400 or more are skipped, as are
        // non-bridging placements.
        if (!matched || this.placeDelta >= 400L) return;

        final float deltaYaw = this.data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
        final float yawAcceleration = this.data.getRotationProcessor(new Object[0]).getYawAcceleration(new Object[0]);

        // Both limits must be exceeded: a yaw change of 12 with acceleration 150 raises the
        // buffer, while 12 with acceleration 90 lowers it.
        if (deltaYaw > 8.0F && yawAcceleration > 100.0F) {
            // fail runs only while the increased buffer is above maxBuffer; below that the hit
            // only accumulates.
            if (increaseBuffer(new Object[]{keyXor}) > maxBuffer) {
                final String message = decodedStrings[1] + yawAcceleration + decodedStrings[0] + deltaYaw;
                this.fail(new Object[]{message, failKey});
            }
        } else {
            this.decreaseBuffer(new Object[0]);
        }
    }

    // Splits the encoded text into length-prefixed chunks and unmasks each one.
    private static String[] decode(String encoded, int firstLength, int mask, int[] table) {
        String[] result = new String[2];
        int count = 0;
        int chunkLength = firstLength;
        int offset = -1;

        // offset starts at -1 and is pre-incremented, so each pass skips the length character in
        // front of every chunk after the first; an empty input returns before reading.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(result, ""); return result; }
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

            int index = 0;
            do {
                // The mask is combined with a table entry picked by position modulo 7, so the key
                // pattern repeats every seven characters.
                chars[index] = (char) (chars[index] ^ (mask ^ table[index % 7]));
                index++;
            } while (index < chars.length);

            result[count++] = new String(chars).intern();

            // The character right after a chunk gives the next chunk's length, and running past
            // the end stops the loop.
            if ((offset += chunkLength) < encoded.length()) {
                chunkLength = encoded.charAt(offset);
            } else {
                return result;
            }
        }
    }

    public static void setState(int[] s) {
        state = s;
    }

    public static int[] getState() {
        return state;
    }
}
