/*
 * Flags a window click that is sent right after a movement packet and followed by a movement
 * packet at an unusual delay. Despite its name, lastClickTime is reset on every flying packet, so
 * both delays are measured from the previous flying packet. A click less than 10 time units after
 * it sets recentlyClicked. The next flying packet raises the buffer when its gap is 41–99 and
 * deltaXZ exceeds 0.1, lowers it otherwise, and always clears the flag.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'W', complexType = "Post WindowClick", experimental = false, description = "Post WindowClick packets.")
public class BadPacketsW extends AbstractCheck {

    private long lastClickTime = 0L;
    private boolean recentlyClicked = false;

    public BadPacketsW(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long failKey = key ^ 0x5B880D876D4L;
        final long bufferKey = key ^ 0x3F37240CECDDL;
        final long flyingKey = key ^ 0x23AE6C2D3CA1L;
        final int flyingKeyHigh = (int) (flyingKey >>> 48);
        // Splits the key into its top 16 bits and its lower 48 bits; a key of 0x0001000000000002
        // gives 1 and 2.
        final long flyingKeyLow = flyingKey << 16 >>> 16;
        final long windowClickKey = key ^ 0x1DB895BCE68BL;
        final boolean flying = packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow});
        if (flying) {
            final long delay = getCurrentTime(new Object[0]) - this.lastClickTime;
            final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            if (this.recentlyClicked) {
                // The bounds are exclusive: 40 and 100 both fail the test and lower the buffer.
                if (delay > 0x28L && delay < 0x64L && deltaXZ > 0.1) {
                    if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                        fail(new Object[]{failKey});
                    }
                } else {
                    decreaseBuffer(new Object[0]);
                }
                this.recentlyClicked = false;
            }
            this.lastClickTime = getCurrentTime(new Object[0]);

        } else if (packet.isWindowClick(new Object[]{windowClickKey})) {
            final long delay = getCurrentTime(new Object[0]) - this.lastClickTime;
            if (key > 0L && delay < 0xAL) {
                this.recentlyClicked = true;
            }
        }
    }

}
