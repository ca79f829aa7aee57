package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'W', complexType = "Post WindowClick", experimental = false, description = "Post WindowClick packets.")
public class BadPacketsW extends AbstractCheck {

    private long lastClickTime = 0L;
    private boolean recentlyClicked = false;

    public BadPacketsW(PlayerData buffer) {
        super(buffer);
    }

    @Override
    public void handle(Object[] args) {
        final long now = (long) args[0];
        final Packet event = (Packet) args[1];
        final long failKey = now ^ 0x5B880D876D4L;
        final long bufferKey = now ^ 0x3F37240CECDDL;
        final long flyingKeyPacked = now ^ 0x23AE6C2D3CA1L;
        final int flyingKeyPart = (int) (flyingKeyPacked >>> 48);
        final long flyingKey = flyingKeyPacked << 16 >>> 16;
        final long windowClickKey = now ^ 0x1DB895BCE68BL;
        final boolean flying = event.isFlying(new Object[]{(int) (char) flyingKeyPart, flyingKey});
        if (flying) {
            final long delay = getCurrentTime(new Object[0]) - this.lastClickTime;
            final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            if (this.recentlyClicked) {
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

        } else if (event.isWindowClick(new Object[]{windowClickKey})) {
            final long delay = getCurrentTime(new Object[0]) - this.lastClickTime;
            if (now > 0L && delay < 0xAL) {
                this.recentlyClicked = true;
            }
        }
    }

}
