package me.frep.vulcan.spigot.check.impl.movement.sprint;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Sprint", type = 'C', complexType = "Hunger", description = "Sprinting while hungry.")
public class SprintC extends AbstractCheck {
    private static AbstractCheck[] storedChecks;
    private static final String[] messages;

    public SprintC(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] objects) {
        AbstractCheck[] checks = getChecks();
        long n = (long) objects[0];
        Packet packet = (Packet) objects[1];
        boolean position = packet.isPosition(new Object[]{n ^ 0x2A8D82CF3BBEL});
        int sprintTicks;
        if (checks != null) {
            sprintTicks = position ? 1 : 0;
        } else {
            if (!position) {
                return;
            }
            sprintTicks = data.getActionProcessor(new Object[0]).getSprintingTicks(new Object[0]);
        }
        double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
        int foodLevel = data.getPlayer(new Object[0]).getFoodLevel();
        boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.SPECTATOR}});
        // the sign of the key and the stored checks select the branch taken
        boolean invalid;
        if (n > 0 && checks == null) {
            invalid = foodLevel <= 4 && sprintTicks >= 10 && deltaXZ > 0.2;
        } else {
            invalid = foodLevel >= 4 && deltaXZ > 0.2;
        }
        boolean flag = invalid;
        if (n >= 0 && checks == null) {
            if (!invalid) {
                decreaseBuffer(new Object[0]);
                return;
            }
            flag = exempt;
        }
        if (checks == null) {
            if (flag) {
                decreaseBuffer(new Object[0]);
                return;
            }
            if (n < 0) {
                fail(checks);
                return;
            }
            double buffer = increaseBuffer(new Object[]{n ^ 0x3F37240CECDDL});
            if (!(buffer > maxBuffer)) {
                return;
            }
        } else if (!flag) {
            return;
        }
        fail(new Object[]{messages[1] + deltaXZ + messages[0] + sprintTicks + messages[2] + foodLevel, n ^ 0x79CF5FF75A12L});
        if (n >= 0 && checks != null) {
            decreaseBuffer(new Object[0]);
        }
    }

    public static void setChecks(AbstractCheck[] checks) {
        storedChecks = checks;
    }

    public static AbstractCheck[] getChecks() {
        return storedChecks;
    }

    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0007';
        setChecks(null);
        int offset = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            char[] chars = encoded.substring(++offset, offset + partLength).toCharArray();
            int position = 0;
            // each character is xored with 107 and a key repeating every 7 characters
            do {
                int key;
                switch (position % 7) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 77;
                        break;
                    case 3:
                        key = 59;
                        break;
                    case 4:
                        key = 83;
                        break;
                    case 5:
                        key = 37;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (107 ^ key));
                position++;
            } while (position < chars.length);
            decoded[index++] = new String(chars).intern();
            // the character after each part holds the length of the next part
            if ((offset += partLength) < encodedLength) {
                partLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        messages = decoded;
    }
}
