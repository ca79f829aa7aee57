/*
 * Flags a right-click placement aimed at the bottom face (direction 0) of a block whose y
 * coordinate is below the player's current y. Each handle call XORs the caller's key into separate
 * keys for the right-click test, the face and y lookups, and the fail call, so each of those calls
 * gets its own key.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockplace.WrappedPacketInBlockPlace;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Scaffold", type = 'A', complexType = "Interact", description = "Interacted with the bottom of block.")
public class ScaffoldA extends AbstractCheck {

    public ScaffoldA(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] parameters) {
        final long key = (Long) parameters[0];
        final Packet packet = (Packet) parameters[1];
        // per-call keys derived from the caller's key
        final long failKey = key ^ 0x5b880d876d4L;
        final long faceKey = key ^ 0x5684ef89e41cL;
        final long placeKey = key ^ 0x4e1a0fa96d14L;
        final long yKey = key ^ 0x6d9bef18ce43L;
        if (packet.isRightClick(new Object[]{placeKey})) {
            final WrappedPacketInBlockPlace wrapper = new WrappedPacketInBlockPlace(packet.getRawPacket(new Object[0]));
            final boolean exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.SHULKER, ExemptType.SHULKER_BOX}});
            // Only clicks on direction 0 go further, and players under the shulker or shulker box
            // exemptions are skipped before any position is read.
            if (wrapper.getDirection(new Object[]{faceKey}) != 0 || exempt) {
                return;
            }
            // Example: clicking a block at y 63 while standing at y 64.0 gives 63 < 64.0, so the
            // check fails if the caller's key is also positive; a clicked block at or above the
            // player's y never fails.
            final double vY = wrapper.getY(new Object[]{yKey});
            final double playerY = data.getPositionProcessor(new Object[0]).getY(new Object[0]);
            if (key > 0L && vY < playerY) {
                this.fail(new Object[]{failKey});
            }
        }
    }

    static {
        if (!isNotInitialized()) {
            setInitialized(true);
        }
    }

    /**
     * The static block calls this only when isNotInitialized returns false, and the flag holds no
     * other value when the class loads.
     */
    public static void setInitialized(final boolean initialized) {
        ScaffoldA.initialized = initialized;
    }

    public static boolean isInitialized() {
        return ScaffoldA.initialized;
    }

    public static boolean isNotInitialized() {
        return !isInitialized();
    }

    /**
     * Private and touched only through the static accessors above, so it is shared by every
     * ScaffoldA instance.
     */
    private static boolean initialized;
}
