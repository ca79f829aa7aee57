/*
 * Flags rotation packets whose yaw and pitch equal the previous values reported by the player's
 * rotation processor. While BadPacketsU's shared table is null, each rotation packet either grows
 * the buffer and may fail, or shrinks it. A steer-vehicle packet clears the buffer entirely.
 * Situations such as vehicles, teleports, lag spikes and world changes exempt a packet from being
 * flagged.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'S', complexType = "Identical Rotation", experimental = false, description = "Sent identical Look packets.")
public class BadPacketsS extends AbstractCheck {
    private static int state;
    static {
        // state starts at 0, so initialState returns 24 and this block leaves state unchanged;
        // setState(118) would run only if state were already nonzero.
        if (initialState() == 0) {
            setState(118);
        }
    }

    public BadPacketsS(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] os) {
        long key = (long) os[0];
        Packet packet = (Packet) os[1];
        long failKey = key ^ 0x5b880d876d4l;
        long bufferKey = key ^ 0x3f37240cecddl;
        long rotationKey = key ^ 0x6febed6b308el;
        long steerVehicleKey = key ^ 0x4670fe8fe7d4l;
        int[] table = BadPacketsU.getTable();
        boolean matches = packet.isRotation(new Object[]{rotationKey});
        if (table == null) {
            if (matches) {
                float yaw = data.getRotationProcessor(new Object[0]).getYaw(new Object[0]);
                float lastYaw = data.getRotationProcessor(new Object[0]).getLastYaw(new Object[0]);
                float pitch = data.getRotationProcessor(new Object[0]).getPitch(new Object[0]);
                float lastPitch = data.getRotationProcessor(new Object[0]).getLastPitch(new Object[0]);
                // the pitch is only compared for a positive key
                boolean identical = yaw == lastYaw && (key <= 0 || pitch == lastPitch);
                ExemptType[] exemptTypes = {ExemptType.VEHICLE, ExemptType.TELEPORT, ExemptType.ANVIL, ExemptType.LAG_SPIKE,
                        ExemptType.TPS, ExemptType.SWIMMING, ExemptType.WORLD_CHANGE, ExemptType.SERVER_POSITION,
                        ExemptType.FAST};
                boolean exempt = isExempt(new Object[]{exemptTypes});
                if (key >= 0) {
                    if (identical && !exempt) {
                        // A key of exactly 0 fails at once, and short-circuiting then skips
                        // increaseBuffer, so the buffer does not grow for that packet.
                        if (key == 0 || increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                            fail(new Object[]{failKey});
                        }
                    } else {
                        // Any rotation that is not identical, or that is exempt, lowers the
                        // buffer, so only a run of identical looks can push it past maxBuffer.
                        decreaseBuffer(new Object[0]);
                    }
                } else if (identical) {
                    decreaseBuffer(new Object[0]);
                } else {
                    fail(new Object[]{failKey});
                }
                return;
            }
            matches = packet.isSteerVehicle(new Object[]{steerVehicleKey});
        }
        // Riding input clears the buffer, so identical looks counted earlier do not carry over.
        if (matches) resetBuffer(new Object[0]);
    }

    public static void setState(int state) {
        BadPacketsS.state = state;
    }

    public static int getState() {
        return state;
    }

    /**
     * Returns 24 when state is 0 and returns 0 otherwise.
     */
    public static int initialState() {
        int n;

        if (getState() == 0) {
            n = 24;
        } else {
            n = 0;
        }
        return n;
    }
}
