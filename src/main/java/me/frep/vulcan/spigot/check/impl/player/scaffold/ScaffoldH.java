/*
 * Flags a player whose rotations look abnormal just after a bridging block placement. Each solid,
 * uncancelled block place records whether BlockUtil judges it bridging and how long it came after
 * the previous place, and it resets a rotation counter. Rotation packets then count up, and only
 * the first four rotations after a bridging place that came within 400 of the prior one are
 * tested. A tested rotation with yaw outside 0 to 200 and delta pitch over 0.15 raises the buffer
 * and fails past maxBuffer, while any other tested rotation lowers it. The instance fields carry
 * state from the place branch to the rotation branch, so a place must come before the rotations it
 * governs.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", type = 'H', complexType = "Rotations [3]", experimental = false, description = "Invalid rotations.")
public class ScaffoldH extends AbstractCheck {

    /**
     * Both values are in getCurrentTime units, and placeDelay is compared against 400 in the
     * rotation branch.
     */
    private long lastPlaceTime, placeDelay;
    private boolean flagged;
    private int streak;

    private static boolean initialized;
    private static final String messagePrefix;

    static {
        if (!isUninitialized()) {
            setInitialized(true);
        }
        messagePrefix = decrypt("".toCharArray());
    }

    public ScaffoldH(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        // The first argument is a long key and the second is the packet; each XOR-derived key
        // below goes only to its matching call.
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];

        // per-call keys derived from the key passed in
        final long placeKey = key ^ 0x6c5cbca30146L;
        final long scaffoldKey = key ^ 0x772613e66f7L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long rotationKey = key ^ 0x6febed6b308eL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        if (packet.isBlockPlace(new Object[]{placeKey})) {
            final BlockPlaceEvent event = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);

            if (!event.isCancelled() && event.getBlock().getType().isSolid()) {
                flagged = BlockUtil.isBridging(new Object[]{event, scaffoldKey});
                // The delay is taken before lastPlaceTime is updated, so it measures the gap since
                // the previous place. On the first place lastPlaceTime is still 0, which makes the
                // delay the full current time and fails the 400 test.
                placeDelay = getCurrentTime(new Object[0]) - lastPlaceTime;
                streak = 0;
                lastPlaceTime = getCurrentTime(new Object[0]);
            }
        } else if (packet.isRotation(new Object[]{rotationKey})) {
            streak++;

            // After a place, the first rotation makes streak 1 and the fourth makes it 4, and both
            // are tested; the fifth reaches 5 and returns.
            if (streak >= 5 || !flagged) return;

            if (placeDelay < 400L) {
                final double yaw = this.data.getRotationProcessor(new Object[0]).getYaw(new Object[0]);
                final float pitch = this.data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);

                // For example, yaw 250 with delta pitch 0.2 is invalid, while yaw 100 or delta
                // pitch 0.1 is valid and lowers the buffer.
                final boolean invalid = (yaw < 0 || yaw > 200) && pitch > 0.15F;

                if (invalid) {
                    if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                        final String message = messagePrefix + yaw;

                        fail(new Object[]{message, failKey});
                    }
                } else {
                    decreaseBuffer(new Object[0]);
                }
            }
        }
    }

    /**
     * Each char is XORed with 117 ^ keyAt(index % 7), so the key repeats every seven chars; an
     * empty array skips the loop.
     */
    private static String decrypt(char[] chars) {
        int index = 0;
        if (chars.length > 0) do {
            chars[index] = (char) (chars[index] ^ (117 ^ keyAt(index % 7)));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Callers pass index % 7, so only positions 0 to 6 arrive, and 6 takes the default.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 48;
            case 1:
                return 38;
            case 2:
                return 100;
            case 3:
                return 100;
            case 4:
                return 81;
            case 5:
                return 23;
            default:
                return 75;
        }
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isUninitialized() {
        return !isInitialized();
    }
}
