package me.frep.vulcan.spigot.check.impl.combat.aim;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Aim", type = 'H', complexType = "Negative", experimental = false, description = "Invalid sensitivity.")
public class AimH extends AbstractCheck {

    public AimH(PlayerData profile) {
        super(profile);
    }

    @Override
    public void handle(Object[] args) {

        long key = (long) (args[0]);
        Packet wrapper = (Packet) args[1];

        long bufferKey = key ^ 0x3f37240cecddL;
        long invalidKey = key ^ 0x3bbf1d34a61bL;
        long rotationKey = key ^ 0x6febed6b308eL;
        long failKey = key ^ 0x79cf5ff75a12L;

        if (!wrapper.isRotation(new Object[]{rotationKey}) || getDelayTicks(new Object[0]) >= 3) return;

        double sensitivity = data.getRotationProcessor(new Object[0]).getSensitivity(new Object[0]);
        double deltaPitch = data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);

        boolean cinematic = isExempt(new Object[]{ExemptType.CINEMATIC});
        boolean invalidRotation = data.getRotationProcessor(new Object[0]).isInvalid(new Object[]{invalidKey});

        // Check for invalid sensitivity.
        boolean invalidSensitivity = sensitivity < -1.0 && deltaPitch < 20.0 && deltaPitch > 0.125;

        if (invalidSensitivity && !cinematic && !invalidRotation) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                final String debug = decodedStrings[0] +
                        sensitivity +
                        decodedStrings[1] +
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
        char segmentLength = '\u0006';
        int index = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(array, ""); break; }
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 35;
                        break;
                    case 2:
                        key = 107;
                        break;
                    case 3:
                        key = 13;
                        break;
                    case 4:
                        key = 5;
                        break;
                    case 5:
                        key = 28;
                        break;
                    default:
                        key = 76;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (69 ^ key));
                pos++;
            } while (pos < chars.length);
            array[count++] = new String(chars).intern();
            if ((index += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        decodedStrings = array;
    }
}
