/*
 * Checks each position update for a vertical speed that comes very close to, but does not exactly
 * match, the value 0.41999998688697815. The check uses the size of deltaY, so upward and downward
 * moves are treated alike. The value from MotionG.getFlag() and the sign of the incoming key
 * choose between direct fail/decrease paths and the buffered path. On the buffered path, a
 * non-exempt near match raises the buffer and fails once it passes maxBuffer; any other tick
 * lowers it.
 */
package me.frep.vulcan.spigot.check.impl.movement.motion;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Motion", type = 'C', complexType = "Jump", experimental = false, description = "Invalid jump motion.")
public class MotionC extends AbstractCheck {

    /**
     * Put in front of the absolute deltaY in each fail message; it is built once, in the static
     * block.
     */
    private static final String infoPrefix;

    static {
        // The prefix is decoded in place with a key that cycles over seven values.
        char[] chars = "".toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 6;
                    break;
                case 1:
                    mask = 16;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 95;
                    break;
                case 4:
                    mask = 126;
                    break;
                case 5:
                    mask = 127;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (8 ^ mask));
            index++;
        } while (index < chars.length);
        infoPrefix = new String(chars).intern();
    }

    public MotionC(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        final Packet packet = (Packet) args[1];
        // Each key is the incoming key XORed with a fixed constant, and each goes to one call:
        // isPosition, increaseBuffer or fail.
        final long flyingKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final int flowFlag = MotionG.getFlag();
        if (packet.isPosition(new Object[]{flyingKey})) {
            // Taking the absolute value means a deltaY of -0.42 is judged the same as 0.42.
            final double abs = Math.abs(data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]));
            final double jumpOffset = Math.abs(abs - 0.41999998688697815);
            ExemptType[] exemptTypes = {ExemptType.JUMP_BOOST, ExemptType.VELOCITY, ExemptType.FLIGHT, ExemptType.CREATIVE,
                    ExemptType.SLIME, ExemptType.GLIDING, ExemptType.WEB, ExemptType.VEHICLE, ExemptType.LECTERN,
                    ExemptType.SCAFFOLDING, ExemptType.LIQUID, ExemptType.SLAB, ExemptType.STAIRS, ExemptType.ELYTRA};
            final boolean exempt = isExempt(new Object[]{exemptTypes});
            // Negative when the motion is within 1e-05 of a jump's motion.
            final int nearJump = jumpOffset < 1e-05 ? -1 : jumpOffset == 1e-05 ? 0 : 1;
            int invalid;
            // With the flag set, invalid is nearJump itself. A negative key marks ticks that are
            // not near the value. A key of 0 marks near but inexact ticks, and a positive key also
            // requires abs above 0.1. For example, deltaY 0.420005 has an offset of about 5e-06
            // and is invalid for a positive key, while an exact match has offset 0 and is not.
            if (flowFlag != 0) {
                invalid = nearJump;
            } else if (key < 0L) {
                invalid = nearJump > 0 ? 1 : 0;
            } else if (key == 0L) {
                invalid = nearJump < 0 && jumpOffset > 0.0 ? 1 : 0;
            } else {
                invalid = nearJump < 0 && jumpOffset > 0.0 && abs > 0.1 ? 1 : 0;
            }
            // A set flow flag or a non-positive key takes the alternative paths.
            if (flowFlag != 0) {
                // The flag path fails whenever the motion is not near the jump value, and it
                // lowers the buffer afterwards when the key is zero or more.
                if (invalid > 0) {
                    fail(new Object[]{infoPrefix + abs, failKey});
                    if (key >= 0L) {
                        decreaseBuffer(new Object[0]);
                    }
                }
                return;
            }
            // Here a key of 0 or less lowers the buffer on invalid ticks and fails immediately on
            // all others, with no buffer or exemption check.
            if (key <= 0L) {
                if (invalid != 0) {
                    decreaseBuffer(new Object[0]);
                } else {
                    fail(new Object[]{infoPrefix + abs, failKey});
                }
                return;
            }
            // Reached only with a positive key. Near-but-inexact, non-exempt ticks build the
            // buffer, with fail once it exceeds maxBuffer; every other tick decreases it.
            if (invalid != 0 && !exempt) {
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    fail(new Object[]{infoPrefix + abs, failKey});
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
        }
    }
}
