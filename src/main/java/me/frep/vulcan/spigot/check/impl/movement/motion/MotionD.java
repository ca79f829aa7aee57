/*
 * Flags position updates whose vertical change is smaller than a fixed threshold. handle derives
 * three keys from the incoming key by XOR and passes them to the position test, the buffer
 * increase and the failure report. The value from MotionG.getCode() and the sign of that key pick
 * the comparison path against 0.003. On the main path, a positive key counts only a non-zero
 * change below 0.003, raises the buffer and reports once it passes maxBuffer; exempt or other
 * updates lower the buffer.
 */
package me.frep.vulcan.spigot.check.impl.movement.motion;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Motion",
        type = 'D',
        complexType = "Exponent",
        experimental = false,
        description = "Too small Y-axis change."
)
public class MotionD extends AbstractCheck {

    public MotionD(PlayerData data) {
        super(data);
    }


    /**
     * Text placed before the measured delta in the failure report, built once in the static block
     * below.
     */
    private  static final String debugPrefix;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is decoded in place with a key that depends on its position
        if (chars.length > 0) do {
            int intVAL;
            switch (index % 7) {
                case 0:
                    intVAL = 30;
                    break;
                case 1:
                    intVAL = 82;
                    break;
                case 2:
                    intVAL = 88;
                    break;
                case 3:
                    intVAL = 3;
                    break;
                case 4:
                    intVAL = 106;
                    break;
                case 5:
                    intVAL = 124;
                    break;
                default:
                    intVAL = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (126 ^ intVAL));
            index++;
        } while (index < chars.length);

        debugPrefix = new String(chars).intern();
    }

    @Override
    public void handle(Object[] values) {
        long key = (long) values[0];
        Packet packet = (Packet) values[1];

        long positionKey = key ^ 0x2A8D82CF3BBEL;
        long bufferKey = key ^ 0x3F37240CECDDL;
        long failKey = key ^ 0x79CF5FF75A12L;

        int flag = MotionG.getCode();

        // flag and the sign of key decide which branch runs
        if (flag == 0) {
            if (packet.isPosition(new Object[]{positionKey})) {
                return;
            }
        } else if (!packet.isPosition(new Object[]{positionKey}) || shouldSkip(new Object[0])) {
            return;
        }

        // Only the size of the vertical step matters, so a rise and a fall of the same amount are
        // treated alike.
        double deltaY = Math.abs(data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]));

        // Any of these states sends a positive-key update to the buffer decrease instead of the
        // increase.
        ExemptType[] exemptions = {ExemptType.LIQUID, ExemptType.GLIDING, ExemptType.RIPTIDE, ExemptType.BOAT, ExemptType.SWIMMING, ExemptType.WEB, ExemptType.VELOCITY, ExemptType.PLACED_WEB, ExemptType.ELYTRA};
        int exempt = isExempt(new Object[]{exemptions}) ? 1 : 0;

        // Three-way comparison: -1 below 0.003, 0 exactly at it, 1 above.
        int boolInt = deltaY < 0.003D ? -1 : deltaY == 0.003D ? 0 : 1;
        if (flag != 0) {
            if (key > 0L) {
                // With a positive key the result is 1 only for 0 < deltaY < 0.003: a deltaY of
                // 0.001 gives 1, while 0 or 0.05 gives 0.
                boolInt = boolInt >= 0 ? 0 : (deltaY > 0.0D ? 1 : 0);
            } else {
                // With a non-positive key the result is 1 only above 0.003, and such updates end
                // in the buffer decrease.
                boolInt = boolInt > 0 ? 1 : 0;
            }
        }

        String info = debugPrefix + deltaY;

        // Here flag is 0 and only non-position packets got this far; any delta above 0.003 reports
        // at once without the buffer.
        if (flag == 0) {
            if (boolInt <= 0) {
                return;
            }
            fail(new Object[]{info, failKey});
            if (key >= 0L) {
                decreaseBuffer(new Object[0]);
            }
            return;
        }

        if (key > 0L ? boolInt == 0 || exempt != 0 : boolInt != 0) {
            decreaseBuffer(new Object[0]);
            return;
        }

        // A non-positive key reports without touching the buffer; a positive key reports only once
        // the raised buffer passes maxBuffer.
        if (key <= 0L || increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
            fail(new Object[]{info, failKey});
        }
    }
}
