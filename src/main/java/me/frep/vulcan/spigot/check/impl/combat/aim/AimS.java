/*
 * Flags rotations whose yaw change lands on a whole number of mouse steps while the pitch change
 * does not. For each rotation packet passing the gate, it derives a per-step angle from the
 * player's sensitivity and divides both deltas by it. It then measures how far each quotient sits
 * from the nearest integer. Matching frames raise a buffer and all other gated frames lower it. A
 * fail carrying both errors is sent only once the buffer exceeds maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.combat.aim;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Aim", type = 'S', complexType = "Divisor Y", experimental = false, description = "Subtle aim assist modifications.")
public class AimS extends AbstractCheck {

    public AimS(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        // Each call downstream gets its own key, derived by XOR-ing the incoming key with a fixed
        // constant.
        final long sensitivityKey = key ^ 0x6c211c147128L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long rotationKey = key ^ 0x6febed6b308eL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        // Only rotation packets with getDelayTicks under 3 and a known sensitivity are judged; any
        // other packet leaves the buffer untouched.
        if (packet.isRotation(new Object[]{rotationKey}) && getDelayTicks(new Object[0]) < 3 && data.getRotationProcessor(new Object[0]).hasSensitivity(new Object[]{sensitivityKey})) {
            final float sensitivity = 0.2F + data.getRotationProcessor(new Object[0]).getSensitivity(new Object[0]) * 0.6F;
            // This cubes the scaled sensitivity and multiplies by 1.2 (8 × 0.15) to get degrees
            // per mouse step. For example, sensitivity 0.5 gives 0.5, then 0.125, then 0.15.
            final float multiplier = sensitivity * sensitivity * sensitivity * 1.2F;
            final float deltaYaw = data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]), deltaPitch = data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
            // With a step of 0.15, a yaw of 0.45 gives 3.0 steps and a pitch of 0.16 gives about
            // 1.0667 steps.
            final double yawSteps = deltaYaw / multiplier, pitchSteps = deltaPitch / multiplier;
            // Each error is the distance to the nearest integer step, so it lies in 0 to 0.5; in
            // the example, yaw gives 0 and pitch gives about 0.0667.
            final double yawError = Math.abs(Math.round(yawSteps) - yawSteps), pitchError = Math.abs(Math.round(pitchSteps) - pitchSteps);
            // This needs an almost exact yaw (error under 0.0001) together with a pitch more than
            // 0.03 off the grid; the example above matches.
            if (pitchError > 0.03 && yawError < 0.0001) {
                // increaseBuffer returns the raised value, so several matching frames are needed
                // before a fail.
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    // The message puts labels[1] before the yaw error and labels[0] before the
                    // pitch error.
                    fail(new Object[]{labels[1] + yawError + labels[0] + pitchError, failKey});
                }
            } else {
                // Every gated rotation that does not match lowers the buffer, so isolated hits
                // decay.
                decreaseBuffer(new Object[0]);
            }
        }
    }

    /**
     * Holds two message fragments, filled once in the static block below.
     */
    private static final String[] labels;
    static {
        // Decodes the packed labels; each segment after the first is preceded by its length
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int length = "".length();
        // This value is the first segment's length; later lengths are read from the packed string
        // itself.
        char segmentLength = '\n';
        // Starts at -1 because it is moved forward before each substring, which skips the length
        // character that comes before a segment.
        int offset = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Each character is XOR-ed with one of seven masks in turn, and each mask is first
                // combined with 29.
                switch (index % 7) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 4;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (29 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // After moving past the segment, if any text remains, its next character gives the
            // length of the following segment.
            if ((offset += segmentLength) < length) {
                segmentLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        labels = decoded;
    }
}
