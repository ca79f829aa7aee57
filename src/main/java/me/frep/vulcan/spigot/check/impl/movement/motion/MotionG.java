package me.frep.vulcan.spigot.check.impl.movement.motion;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Motion", type = 'G', complexType = "Fall", experimental = false, description = "Invalid fall distance.")
public class MotionG extends AbstractCheck{

    private static final String[] strings;

    public MotionG(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] o) {
        long keyF = (long) o[0];
        final Packet packet = (Packet) o[1];
        final long key1 = (keyF ^ 0x2a8d82cf3bbeL);
        final long key2 = (keyF ^ 0x3f37240cecddL);
        final long key3 = (keyF ^ 0x79cf5ff75a12L);

        final int flag = MotionG.getFlag();
        if (packet.isPosition(new Object[]{key1})) {
            final float fallDistance = data.getPlayer(new Object[0]).getFallDistance();
            final double motionY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
            final int airTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
            ExemptType[] exemptionArray = new ExemptType[] { ExemptType.VELOCITY, ExemptType.BLOCK_BREAK, ExemptType.ELYTRA, ExemptType.GLIDING, ExemptType.LIQUID, ExemptType.JUMP_BOOST, ExemptType.WEB, ExemptType.CLIMBABLE, ExemptType.BOAT, ExemptType.VEHICLE, ExemptType.RIPTIDE, ExemptType.DEATH, ExemptType.RESPAWN, ExemptType.TELEPORT, ExemptType.VOID, ExemptType.SNOW, ExemptType.PISTON, ExemptType.SLIME, ExemptType.ILLEGAL_BLOCK, ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.SPECTATOR, ExemptType.PLACED_CLIMBABLE, ExemptType.JOINED, ExemptType.PARTIALLY_STUCK, ExemptType.FULLY_STUCK, ExemptType.CANCELLED_PLACE, ExemptType.FENCE_GATE, ExemptType.ANVIL };
            final boolean exempt = this.isExempt(new Object[]{exemptionArray});
            final int wrongFallDistance;
            if (keyF < 0L || flag != 0) {
                wrongFallDistance = (keyF < 0L && flag == 0) ? (airTicks > 0 ? 1 : 0) : airTicks;
            } else {
                // long time in the air with a large fall distance while barely moving down
                wrongFallDistance = (airTicks > 15 && fallDistance > 1.6F && motionY > -0.5) ? 1 : 0;
            }
            final String info = MotionG.strings[2] + fallDistance + MotionG.strings[0] + airTicks + MotionG.strings[1] + motionY;
            if (keyF >= 0L && flag == 0) {
                if (wrongFallDistance == 0 || exempt) {
                    this.decreaseBuffer(new Object[0]);
                } else if (this.increaseBuffer(new Object[]{key2}) > maxBuffer) {
                    this.fail(new Object[]{info, key3});
                }
                return;
            }
            if (keyF < 0L && flag == 0) {
                if (wrongFallDistance != 0) {
                    this.decreaseBuffer(new Object[0]);
                    return;
                }
            } else if (wrongFallDistance <= 0) {
                return;
            }
            this.fail(new Object[]{info, key3});
            if (keyF >= 0L && flag != 0) {
                this.decreaseBuffer(new Object[0]);
            }
        }
    }

    public static void setFlag(final int flag) {
        MotionG.flag = flag;
    }

    public static int getFlag() {
        return MotionG.flag;
    }

    public static int getCode() {
        return MotionG.getFlag() == 0 ? 112 : 0;
    }

    private static int flag;

    static {
        final String[] strings2 = new String[3];
        int n = 0;
        String s = "";
        final int length = "".length();
        char c = '\u0007';
        setFlag(0);
        int n2 = -1;
        while (true) { if (s.isEmpty()) { java.util.Arrays.fill(strings2, ""); break; }
            ++n2;
            final char[] charArray = s.substring(n2, n2 + c).toCharArray();
            int index = 0;
            // each character is XOR-ed with 10 and a key picked by its position
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 87;
                        break;
                    case 4:
                        key = 127;
                        break;
                    case 5:
                        key = 64;
                        break;
                    default:
                        key = 69;
                        break;
                }
                charArray[index] = (char) (charArray[index] ^ (10 ^ key));
                ++index;
            } while (index < charArray.length);
            strings2[n++] = new String(charArray).intern();
            if ((n2 += c) < length) {
                c = s.charAt(n2);
                continue;
            }
            break;
        }
        strings = strings2;
    }
}
