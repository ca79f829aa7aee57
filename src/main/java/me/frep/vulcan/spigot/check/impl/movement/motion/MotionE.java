/*
 * Flags position updates whose horizontal speed is above 0.11 while 0.1 is almost an exact
 * multiple of that speed's remainder modulo 0.1. handle derives keys from the incoming key by XOR
 * for the position test, the buffer increase and the failure report. The value from
 * MotionG.getFlag() and the key's sign select the comparison path. On the main path, qualifying
 * non-exempt updates raise the buffer and report past maxBuffer, while all others lower it. The
 * report carries the speed and the remainder after the two message parts decoded in the static
 * block.
 */
package me.frep.vulcan.spigot.check.impl.movement.motion;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Motion",
        type = 'E',
        complexType = "Modulo",
        experimental = false,
        description = "Impossible movement values."
)
public class MotionE extends AbstractCheck {

    public MotionE(PlayerData data) {
        super(data);
    }


    /**
     * Two pieces of report text, placed before the speed and before the remainder.
     */
    private static final String[] messageParts;

    static {

        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk is 8 characters long; after each chunk, the next character gives the
        // length of the following chunk.
        char chunkLength = 8;
        int position = -1;
        String[] parts = new String[2];
        int count = 0;

        // the encoded text holds length-prefixed chunks, each decoded in place
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(parts, ""); break; }
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int intVAL;
                switch (index % 7) {
                    case 0:
                        intVAL = 102;
                        break;
                    case 1:
                        intVAL = 111;
                        break;
                    case 2:
                        intVAL = 105;
                        break;
                    case 3:
                        intVAL = 8;
                        break;
                    case 4:
                        intVAL = 81;
                        break;
                    case 5:
                        intVAL = 123;
                        break;
                    default:
                        intVAL = 34;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (56 ^ intVAL));
                index++;
            } while (index < chars.length);
            parts[count++] = new String(chars).intern();
            // Stop at the end of the encoded text; otherwise read the next length, which the
            // position++ at the top of the loop then steps over.
            if ((position += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }

        messageParts = parts;
    }

    @Override
    public void handle(Object[] values) {
        long key = (long) values[0];
        Packet packet = (Packet) values[1];

        long positionKey = key ^ 0x2A8D82CF3BBEL;
        long bufferKey = key ^ 0x3F37240CECDDL;
        long failKey = key ^ 0x79CF5FF75A12L;

        int flag = MotionG.getFlag();

        if (!packet.isPosition(new Object[]{positionKey})) {
            return;
        }

        double horizontalSpeed = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
        double speedThreshold = 0.1D;
        // Double % keeps fractions: for a speed of 0.25, 0.25 % 0.1 is about 0.05, and 0.1 % 0.05
        // is close to zero, well under 1.0E-8. A speed of 0 gives an inner remainder of 0, so the
        // outer % yields NaN, which fails every comparison below.
        double speedRemainder = speedThreshold % (horizontalSpeed % speedThreshold);

        // Any of these states sends a positive-key update to the buffer decrease instead of the
        // increase.
        ExemptType[] exemptions = {ExemptType.TELEPORT, ExemptType.RIPTIDE, ExemptType.GLIDING, ExemptType.VELOCITY, ExemptType.JOINED, ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.VEHICLE, ExemptType.WORLD_CHANGE, ExemptType.DOLPHINS_GRACE, ExemptType.SOUL_SPEED, ExemptType.RESPAWN, ExemptType.DEATH, ExemptType.RIPTIDE, ExemptType.SLEEPING, ExemptType.LEVITATION, ExemptType.LIQUID, ExemptType.ANVIL, ExemptType.SERVER_POSITION, ExemptType.PISTON, ExemptType.WEB};
        int exempt = isExempt(new Object[]{exemptions}) ? 1 : 0;

        // flag and the sign of key decide which branch runs
        int boolInt = horizontalSpeed > 0.11D ? 1 : horizontalSpeed == 0.11D ? 0 : -1;
        if (flag == 0) {
            if (key > 0L) {
                // Positive key: the result is 1 only when the speed exceeds 0.11 and the remainder
                // is below 1.0E-8, so a speed of 0.25 gives 1 and 0.05 gives 0.
                boolInt = boolInt <= 0 ? 0 : (speedRemainder < 1.0E-8D ? 1 : 0);
            } else {
                // Non-positive key: the result is 1 only for speeds below 0.11.
                boolInt = boolInt >= 0 ? 0 : 1;
            }
        }

        String info = messageParts[0] + horizontalSpeed + messageParts[1] + speedRemainder;

        // With a non-zero flag, any speed above 0.11 reports at once, skipping the exemptions and
        // the buffer.
        if (flag != 0) {
            if (boolInt <= 0) {
                return;
            }
            fail(new Object[]{info, failKey});
            if (key >= 0L) {
                decreaseBuffer(new Object[0]);
            }
            return;
        }

        // A negative key lowers the buffer when boolInt is set; a zero or positive key lowers it
        // when boolInt is clear or the player is exempt.
        if (key < 0L ? boolInt != 0 : boolInt == 0 || exempt != 0) {
            decreaseBuffer(new Object[0]);
            return;
        }

        // A key of zero or below reports straight away; a positive key reports only after the
        // raised buffer passes maxBuffer.
        if (key <= 0L || increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
            fail(new Object[]{info, failKey});
        }
    }
}
