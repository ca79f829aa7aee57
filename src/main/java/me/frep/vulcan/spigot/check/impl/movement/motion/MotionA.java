/*
 * Checks each position update for repeated vertical motion, taking deltaY and lastDeltaY from the
 * player's position processor. The result of MotionG.getFlag() and the sign of the incoming key
 * pick one of three paths. The usual path, a non-zero flag aside and a key of zero or more, raises
 * the inherited buffer on a non-exempt invalid tick, fails once that buffer passes maxBuffer and
 * lowers it otherwise. The other two paths call fail or decreaseBuffer directly and never look at
 * the exemption result.
 */
package me.frep.vulcan.spigot.check.impl.movement.motion;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Motion", type = 'A', complexType = "Constant", experimental = false, description = "Repeated vertical motions.")
public class MotionA extends AbstractCheck {

    /**
     * Put in front of the measured deltaY in every fail message from this check; it is built once,
     * in the static block below.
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
                    mask = 61;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 3;
                    break;
                case 4:
                    mask = 81;
                    break;
                case 5:
                    mask = 118;
                    break;
                default:
                    mask = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (40 ^ mask));
            index++;
        } while (index < chars.length);
        infoPrefix = new String(chars).intern();
    }

    public MotionA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        final Packet packet = (Packet) args[1];
        // Each derived key is the incoming key XORed with its own constant, and each goes to one
        // call: isPosition, increaseBuffer or fail.
        final long flyingKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final int flowFlag = MotionG.getFlag();
        // Only packets that carry a position are judged; any other packet leaves the buffer as it
        // was.
        if (packet.isPosition(new Object[]{flyingKey})) {
            final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
            final double lastDeltaY = data.getPositionProcessor(new Object[0]).getLastDeltaY(new Object[0]);
            ExemptType[] exemptTypes = {ExemptType.HALF_BLOCK, ExemptType.CLIMBABLE, ExemptType.FLIGHT, ExemptType.LIQUID,
                    ExemptType.TELEPORT, ExemptType.VELOCITY, ExemptType.ILLEGAL_BLOCK, ExemptType.SOUL_SAND,
                    ExemptType.HONEY, ExemptType.SLIME, ExemptType.LEVITATION, ExemptType.SPECTATOR, ExemptType.SCAFFOLDING,
                    ExemptType.FENCE, ExemptType.BUBBLE_COLUMN, ExemptType.CREATIVE, ExemptType.SHULKER,
                    ExemptType.SHULKER_BOX, ExemptType.ELYTRA, ExemptType.GLIDING, ExemptType.CANCELLED_PLACE,
                    ExemptType.PLACED_CLIMBABLE};
            // The exemption result is used only on the last path, where the key is zero or more
            // and the flag is zero.
            final boolean exempt = isExempt(new Object[]{exemptTypes});
            int invalid;
            // With the flag set, invalid is the sign of deltaY (1, 0 or -1). With a positive key
            // it is 1 only for an identical rise, so 0.2 after 0.2 gives 1 but 0.2 after 0.15
            // gives 0. Otherwise it is 1 only when deltaY is exactly 0.
            if (flowFlag != 0) {
                invalid = deltaY > 0.0 ? 1 : deltaY == 0.0 ? 0 : -1;
            } else if (key > 0L) {
                invalid = deltaY > 0.0 && deltaY == lastDeltaY ? 1 : 0;
            } else {
                invalid = deltaY == 0.0 ? 1 : 0;
            }
            // A set flow flag or a negative key takes the alternative paths.
            if (flowFlag != 0) {
                // Any upward motion fails at once, and the buffer is lowered afterwards unless the
                // key is negative.
                if (invalid > 0) {
                    fail(new Object[]{infoPrefix + deltaY, failKey});
                    if (key >= 0L) {
                        decreaseBuffer(new Object[0]);
                    }
                }
                return;
            }
            // Here invalid came from the deltaY == 0 test, so a tick with no vertical motion
            // lowers the buffer and any other tick fails without buffering.
            if (key < 0L) {
                if (invalid != 0) {
                    decreaseBuffer(new Object[0]);
                } else {
                    fail(new Object[]{infoPrefix + deltaY, failKey});
                }
                return;
            }
            // A key of 0 also ends up here, still using the deltaY == 0 test. The buffer grows on
            // each invalid, non-exempt tick, and fail runs only once the increased value exceeds
            // maxBuffer, so one repeat alone does not fail.
            if (invalid != 0 && !exempt) {
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    fail(new Object[]{infoPrefix + deltaY, failKey});
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
        }
    }
}
