/*
 * Flags a rotation where yaw jumps by more than 15 while pitch barely moves and the player is not
 * looking steeply up or down. handle reads the deltas from the player's rotation processor. Each
 * suspicious packet raises a per-check buffer, and fail is called with a debug message once the
 * buffer exceeds maxBuffer. Other rotations that pass the tick guard lower the buffer.
 */
package me.frep.vulcan.spigot.check.impl.combat.aim;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Aim", type = 'G', complexType = "Ratio", experimental = false, description = "Too large yaw change.")
public class AimG extends AbstractCheck {

    public AimG(PlayerData profile) {
        super(profile);
    }

    @Override
    public void handle(Object[] args) {

        long key = (long) (args[0]);
        Packet wrapper = (Packet) args[1];

        // Each downstream call gets its own key, made by XORing the incoming key with a fixed
        // constant.
        long bufferKey = key ^ 0x3f37240cecddL;
        long rotationKey = key ^ 0x6febed6b308eL;
        long failKey = key ^ 0x79cf5ff75a12L;
        long ticksKey = key ^ 0x6d5cd9520efaL;

        // Non-rotation packets and those outside the 2-tick window return early, so they leave the
        // buffer unchanged.
        if (!wrapper.isRotation(new Object[]{rotationKey}) || !withinTicks(new Object[]{2, ticksKey})) return;

        float deltaYaw = data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
        float deltaPitch = data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
        float pitch = data.getRotationProcessor(new Object[0]).getPitch(new Object[0]);

        // For example, deltaYaw 20, deltaPitch 0.05 and pitch 30 counts as invalid, but the same
        // deltas with pitch 70 do not, because abs(pitch) must be below 65.
        boolean invalidData = deltaYaw > 15.0F && deltaPitch < 0.1 && Math.abs(pitch) < 65.0F;

        if (invalidData) {
            // The buffer must strictly exceed maxBuffer, so repeated suspicious packets are needed
            // before fail runs.
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                // The debug text places the decoded label at index 1 before deltaYaw and the label
                // at index 0 before deltaPitch.
                final String debug = decodedStrings[1] +
                        deltaYaw +
                        decodedStrings[0] +
                        deltaPitch;
                fail(new Object[]{debug, failKey});
            }
        } else {
            decreaseBuffer(new Object[0]);
        }
    }

    private static final String[] decodedStrings;

    // Decodes the check's message strings.
    static {
        final String[] array = new String[2];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        char segmentLength = '\f';
        int index = -1;
        // An empty encoded string fills both entries before any substring is taken.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(array, ""); break; }
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 10;
                        break;
                    case 4:
                        key = 7;
                        break;
                    case 5:
                        key = 48;
                        break;
                    default:
                        key = 84;
                        break;
                }
                // The XOR key cycles every 7 positions and is combined with a fixed constant.
                chars[pos] = (char) (chars[pos] ^ (21 ^ key));
                pos++;
            } while (pos < chars.length);
            array[count++] = new String(chars).intern();
            // The char after each segment gives the next segment's length, and the index++ at the
            // top of the loop skips past it.
            if ((index += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        decodedStrings = array;
    }
}
