/*
 * Detects rotation pitch changes that look too regular right after fast bridging block placements.
 * Accepted solid placements record whether they were bridging, the gap since the previous
 * placement, and reset a rotation counter. Later rotation packets read that shared state. With a
 * positive key and no check array set, only the first five rotations after a place are examined,
 * and only if that place was bridging and under 400 after the one before. The GCD of the scaled
 * current and previous pitch deltas then raises or lowers the buffer. A placement must come before
 * the rotations it gates.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", experimental = false, type = 'D', complexType = "Rotations", description = "Invalid rotations.")
public class ScaffoldD extends AbstractCheck {
    /**
     * Static and shared by every instance; while it is null, handle takes the placement and
     * rotation gating path.
     */
    private static AbstractCheck[] checkArray;

    private long lastTime;

    /**
     * Gap between the two most recent accepted placements, in getCurrentTime's units.
     */
    private long placeDelay;

    private boolean lastResult;

    /**
     * Rotation packets seen since the last accepted placement.
     */
    private int streak;



    public ScaffoldD(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];

        // Each derived key is passed to just one call below.
        final long placeKey = key ^ 0x6c5cbca30146L;
        final long bridgeKey = key ^ 0x772613e66f7L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long gcdKey = key ^ 0x155223d19cf3L;

        final long rotationKey = key ^ 0x6febed6b308eL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        final AbstractCheck[] arr = getCheckArray();

        // state is reused as a branch flag: first the packet kind, then the bridging result, then
        // the sign of the delay comparison.
        int state = packet.isBlockPlace(new Object[]{placeKey}) ? 1 : 0;

        if (arr == null) {
            if (state != 0) {
                final BlockPlaceEvent event = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);

                if (!event.isCancelled() && event.getBlock().getType().isSolid()) {
                    this.lastResult = BlockUtil.isBridging(new Object[]{event, bridgeKey});
                    // Computed before lastTime is overwritten, so it spans the previous placement
                    // to this one.
                    this.placeDelay = getCurrentTime(new Object[0]) - this.lastTime;
                    this.streak = 0;
                    this.lastTime = getCurrentTime(new Object[0]);
                }
                // Placement packets never reach the pitch analysis.
                return;
            }

            state = packet.isRotation(new Object[]{rotationKey}) ? 1 : 0;
        }

        if (key > 0L && arr == null) {
            if (state == 0) {
                return;
            }

            // only the first rotations after a place are looked at
            if (++this.streak >= 6) {
                return;
            }

            state = this.lastResult ? 1 : 0;
        }

        if (arr == null) {
            if (state == 0) {
                return;
            }

            // Negative only when placeDelay is below 400: 250 gives -1 and continues, while 400
            // gives 0 and returns at the next check.
            state = Long.compare(this.placeDelay, 400L);
        }

        if (state >= 0) {
            return;
        }

        final float deltaPitch = this.data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
        final float lastDeltaPitch = this.data.getRotationProcessor(new Object[0]).getLastDeltaPitch(new Object[0]);

        // Scaling by EXPANDER turns fractional pitch deltas into integers for the GCD; the cast
        // truncates.
        final long expandedLast = (long) (MathUtil.EXPANDER * lastDeltaPitch);
        final long expanded = (long) (MathUtil.EXPANDER * deltaPitch);

        final long gcd = MathUtil.getGcd(new Object[]{expandedLast, expanded, gcdKey});

        // For a non-negative key, only a gcd from 1 to 131071 goes on to raise the buffer.
        if (key >= 0L && (gcd >= 131072L || gcd <= 0L) || key < 0L && gcd <= 131072L) {
            decreaseBuffer(new Object[0]);
            return;
        }

        if (key > 0L) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                // Integer division shortens the reported value, e.g. 12345 becomes 123.
                final String message = MESSAGE_PREFIX + gcd / 100L;

                fail(new Object[]{message, failKey});
            }
        } else {
            fail((Object[]) null);
        }
    }

    public static void setCheckArray(AbstractCheck[] checks) {
        checkArray = checks;
    }

    public static AbstractCheck[] getCheckArray() {
        return checkArray;
    }

    static {
        if (getCheckArray() != null) {
            setCheckArray(new AbstractCheck[2]);
        }

        final char[] chars = "".toCharArray();
        int index = 0;

        // decodes the message prefix in place
        if (chars.length > 0) do {
            final int mask;
            // The mask cycles through seven values by index mod 7; each char is XORed with 116 XOR
            // that mask.
            switch (index % 7) {
                case 0: {
                    mask = 81;
                    break;
                }
                case 1: {
                    mask = 118;
                    break;
                }
                case 2: {
                    mask = 30;
                    break;
                }
                case 3: {
                    mask = 49;
                    break;
                }
                case 4: {
                    mask = 74;
                    break;
                }
                case 5: {
                    mask = 52;
                    break;
                }
                default: {
                    mask = 118;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ (116 ^ mask));
            ++index;
        } while (index < chars.length);

        MESSAGE_PREFIX = new String(chars).intern();
    }
    /**
     * Assigned once in the static block and put before the gcd figure in failure messages.
     */
    private static final String MESSAGE_PREFIX;
}
