/*
 * Flags rotations where exactly one axis' mouse-step GCD falls under 131072 while the other's does
 * not. For each axis, it scales the current and previous delta by MathUtil.EXPANDER and takes
 * their GCD. A frame counts only when all four deltas are positive, both current deltas are under
 * 30, the rotation is not marked invalid, and the cinematic exemption does not apply. Matching
 * frames raise a buffer and others lower it; past maxBuffer, a fail reports the smaller GCD.
 */
package me.frep.vulcan.spigot.check.impl.combat.aim;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Aim", type = 'T', complexType = "GCD Flaw", experimental = true, description = "GCD bypass.")
public class AimT extends AbstractCheck {

    public AimT(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long rotationKey = key ^ 0x6febed6b308eL;
        final long invalidKey = key ^ 0x3bbf1d34a61bL;
        final long gcdKey = key ^ 0x155223d19cf3L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        // The gate matches AimS: only rotation packets with getDelayTicks under 3 are judged.
        if (packet.isRotation(new Object[]{rotationKey}) && getDelayTicks(new Object[0]) < 3) {
            final float deltaYaw = data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
            final float deltaPitch = data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
            final float lastDeltaYaw = data.getRotationProcessor(new Object[0]).getLastDeltaYaw(new Object[0]);
            final float lastDeltaPitch = data.getRotationProcessor(new Object[0]).getLastDeltaPitch(new Object[0]);
            // Invalid rotations, like cinematic ones, are not counted as flaws and instead lower
            // the buffer.
            final boolean invalid = data.getRotationProcessor(new Object[0]).isInvalid(new Object[]{invalidKey});
            final boolean cinematic = isExempt(new Object[]{ExemptType.CINEMATIC});
            // A mouse turns yaw and pitch by the same step: each axis' deltas share it as their GCD.
            final long yawGcd = MathUtil.getGcd(new Object[]{(long) (deltaYaw * MathUtil.EXPANDER), (long) (lastDeltaYaw * MathUtil.EXPANDER), gcdKey});
            final long pitchGcd = MathUtil.getGcd(new Object[]{(long) (deltaPitch * MathUtil.EXPANDER), (long) (lastDeltaPitch * MathUtil.EXPANDER), gcdKey});
            // A GCD bypass rounds one axis to the steps and leaves the other off them (below the smallest step, sensitivity 0 %).
            final boolean flaw = deltaYaw > 0.0F && lastDeltaYaw > 0.0F && deltaPitch > 0.0F && lastDeltaPitch > 0.0F
                    && deltaYaw < 30.0F && deltaPitch < 30.0F && (yawGcd < 131072L) != (pitchGcd < 131072L);
            // For example, a yaw GCD of 200000 (not under 131072) and a pitch GCD of 50000 (under
            // it) differ and count. If both are under, or neither is, the frame does not count.
            if (flaw && !cinematic && !invalid) {
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    // The smaller of the two GCDs is sent as text in the fail.
                    fail(new Object[]{String.valueOf(Math.min(yawGcd, pitchGcd)), failKey});
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
        }
    }
    /**
     * Static array shared by the class, reachable only through the accessors below.
     */
    private static int[] cache;

    static {
        // A new one-element array is set only when getCache already returns non-null.
        if (AimT.getCache() != null) {
            AimT.setCache(new int[1]);
        }
    }
    public static void setCache(int[] cache) {
        AimT.cache = cache;
    }
    public static int[] getCache() {
        return AimT.cache;
    }
}
