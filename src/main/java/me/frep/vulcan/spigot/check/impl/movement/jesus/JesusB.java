package me.frep.vulcan.spigot.check.impl.movement.jesus;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Jesus",
        type = 'B',
        complexType = "Motion",
        experimental = true,
        description = "Invalid Y-change in water."
)
public class JesusB extends AbstractCheck {

    public JesusB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] v) {
        long key = (long) v[0];
        Packet packet = (Packet) v[1];

        long positionKey = key ^ 0x2a8d82cf3bbeL;
        long bufferKey = key ^ 0x3f37240cecddL;
        long liquidKey = key ^ 0x85293dd1124L;
        long failKey = key ^ 0x79cf5ff75a12L;

        String[] flow = JesusE.getTokens();

        if (packet.isPosition(new Object[]{positionKey})) {
            final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
            final double speed = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);

            final boolean inLiquid = data.getPositionProcessor(new Object[0]).isInLiquid(new Object[]{liquidKey});
            final boolean inWater = key > 0L && flow != null
                    ? data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]) != null
                            && BlockUtil.isWater(data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]))
                    : BlockUtil.isWater(data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]));

            final ExemptType[] exemptTypes = {
                    ExemptType.LILY_PAD, ExemptType.STAIRS, ExemptType.SLAB, ExemptType.CAMPFIRE,
                    ExemptType.CARPET, ExemptType.END_ROD, ExemptType.FENCE, ExemptType.BOAT,
                    ExemptType.VEHICLE, ExemptType.CANCELLED_PLACE, ExemptType.CHAIN, ExemptType.SNOW,
                    ExemptType.SWIMMING, ExemptType.BED, ExemptType.TRAPDOOR, ExemptType.BOAT,
                    ExemptType.FULLY_SUBMERGED, ExemptType.BUBBLE_COLUMN, ExemptType.VELOCITY,
                    ExemptType.FLIGHT, ExemptType.DEPTH_STRIDER, ExemptType.DOLPHINS_GRACE,
                    ExemptType.SWIMMING_ON_OLD_VERSION, ExemptType.SPECTATOR, ExemptType.FARMLAND,
                    ExemptType.SOUL_SAND, ExemptType.GLIDING, ExemptType.ELYTRA, ExemptType.RIPTIDE,
                    ExemptType.NEAR_SOLID
            };
            final boolean exempt = isExempt(new Object[]{exemptTypes});

            // Each stage replaces the value tested by the next one
            int state = inLiquid ? 1 : 0;
            if (key > 0L && flow != null) {
                if (state == 0) {
                    return;
                }
                state = inWater ? 1 : 0;
            }
            if (key >= 0L && flow != null) {
                if (state == 0) {
                    return;
                }
                state = exempt ? 1 : 0;
            }
            if (key > 0L && flow != null) {
                if (state != 0) {
                    return;
                }
                double abs = Math.abs(deltaY);
                state = abs < 0.015 ? -1 : abs == 0.015 ? 0 : 1;
            }
            if (key > 0L && flow != null) {
                if (state >= 0) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                state = speed > .11 ? 1 : speed == .11 ? 0 : -1;
            }
            if (flow != null) {
                if (state <= 0) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                if (key < 0L) {
                    fail(flow);
                    return;
                }
                double buffer = increaseBuffer(new Object[]{bufferKey});
                state = buffer > maxBuffer ? 1 : buffer == maxBuffer ? 0 : -1;
            }
            if (state <= 0) {
                return;
            }
            fail(new Object[]{debugLabels[0] + deltaY + debugLabels[1] + speed, failKey});
            if (key >= 0L && flow == null) {
                decreaseBuffer(new Object[0]);
            }
        }
    }

    private static final String[] debugLabels;

    static {
        String encoded = "";

        int length = encoded.length();
        char segmentLength = '\u0007';
        int stringIndex = -1;
        int count = 0;

        String[] decoded = new String[2];

        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            stringIndex += 1;
            char[] chars = encoded.substring(stringIndex, stringIndex + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 84;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (56 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            stringIndex += segmentLength;
            if (stringIndex < length) {
                segmentLength = encoded.charAt(stringIndex);
                continue;
            }
            break;
        }
        debugLabels = decoded;
    }

}
