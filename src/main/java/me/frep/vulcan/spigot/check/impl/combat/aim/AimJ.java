/*
 * On each rotation packet, computes the GCD of the current and the previous yaw/pitch deltas,
 * divides each delta by its own frame's divisor, and takes the remainder of each yaw quotient by
 * its pitch quotient. Matches raise a violation buffer, and fail is called once that buffer
 * exceeds maxBuffer. The sign of the key argument picks between two condition sets, and several
 * helper calls receive the key XORed with their own constants.
 */
package me.frep.vulcan.spigot.check.impl.combat.aim;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Aim",
        type = 'J',
        complexType = "Delta",
        description = "Bad mouse deltas."
)
public class AimJ extends AbstractCheck {

    public AimJ(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] args) {
        // args must hold a Long key, then the Packet; other types throw ClassCastException.
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        final long gcdKey = key ^ 0x155223d19cf3L;
        final long rotationKey = key ^ 0x6febed6b308eL;
        // Returns early unless the packet is a rotation, and also once getDelayTicks reaches 3.
        if (!packet.isRotation(new Object[]{rotationKey}) || this.getDelayTicks(new Object[0]) >= 3) {
            return;
        }
        final float deltaYaw = this.data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
        final float lastDeltaYaw = this.data.getRotationProcessor(new Object[0]).getLastDeltaYaw(new Object[0]);
        final float deltaPitch = this.data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
        final float lastDeltaPitch = this.data.getRotationProcessor(new Object[0]).getLastDeltaPitch(new Object[0]);
        // Deltas are scaled by EXPANDER and truncated to long; the divisors below divide EXPANDER back
        // out.
        final double gcd = MathUtil.getGcd(new Object[]{(long) (deltaYaw * MathUtil.EXPANDER), (long) (deltaPitch * MathUtil.EXPANDER), gcdKey});
        final double lastGcd = MathUtil.getGcd(new Object[]{(long) (lastDeltaYaw * MathUtil.EXPANDER), (long) (lastDeltaPitch * MathUtil.EXPANDER), gcdKey});
        // divisorX comes from the current frame and divisorY from the previous one, so moduloX and
        // moduloX2 are the current yaw and pitch quotients, while moduloY and moduloY2 are the
        // previous ones.
        final double divisorX = gcd / MathUtil.EXPANDER;
        final double divisorY = lastGcd / MathUtil.EXPANDER;
        final double moduloX = deltaYaw / divisorX;
        final double moduloY = lastDeltaYaw / divisorY;
        final double moduloX2 = deltaPitch / divisorX;
        final double moduloY2 = lastDeltaPitch / divisorY;
        // A negative key selects the alternative set of conditions
        if (key >= 0L
                ? deltaYaw > 0.05 && lastDeltaYaw > 0.05 && deltaYaw < 20.0f && lastDeltaYaw < 20.0f
                : !(deltaYaw >= 0.05) && lastDeltaYaw < 20.0f) {
            // remainderX is the current yaw quotient modulo the current pitch quotient, and
            // remainderY is the same for the previous frame. floorX is the fractional part, e.g. a
            // remainder of 85.3 gives abs(85 - 85.3) = 0.3.
            final double remainderX = moduloX % moduloX2;
            final double remainderY = moduloY % moduloY2;
            final double floorX = Math.abs(Math.floor(remainderX) - remainderX);
            final double floorY = Math.abs(Math.floor(remainderY) - remainderY);
            // offsetYaw is the distance of that fraction from the yaw quotient, e.g. floorX 0.3
            // and moduloX 90.0 give 89.7.
            final double offsetYaw = Math.abs(floorX - moduloX);
            final double offsetPitch = Math.abs(floorY - moduloY);
            this.data.getRotationProcessor(new Object[0]).flush(new Object[0]);
            // buffer counts the matching frames, from 0 to 2, and is passed to fail as text.
            int buffer = 0;
            if (key >= 0L
                    ? remainderX > 80.0 && floorX > 0.2 && offsetYaw < 10.0
                    : !(remainderX >= 80.0)) {
                ++buffer;
            }
            // This test uses key > 0 where the yaw test uses key >= 0, so a zero key takes the
            // strict yaw branch but the negated pitch branch.
            if (key > 0L
                    ? remainderY > 80.0 && floorY > 0.2 && offsetPitch < 10.0
                    : !(remainderY >= 80.0)) {
                ++buffer;
            }
            // A single matching frame is enough to raise the buffer. When neither frame matches,
            // the buffer is decreased instead.
            if (buffer > 0) {
                if (this.increaseBuffer(new Object[]{key ^ 0x3f37240cecddL}) > this.maxBuffer) {
                    this.fail(new Object[]{String.valueOf(buffer), key ^ 0x79cf5ff75a12L});
                }
            } else {
                this.decreaseBuffer(new Object[0]);
            }
        }
    }
}
