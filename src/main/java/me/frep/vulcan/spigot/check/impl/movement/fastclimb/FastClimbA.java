package me.frep.vulcan.spigot.check.impl.movement.fastclimb;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.Material;

@CheckInfo(
        name = "Fast Climb",
        type = 'A',
        complexType = "Limit",
        experimental = false,
        description = "Climbing too quickly")
public class FastClimbA extends AbstractCheck {

    private static int controlFlag;
    private static final String[] strings;

    public FastClimbA(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] parameters) {
        final long key = (long) parameters[0];
        final Packet packet = (Packet) parameters[1];
        final long packetKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        if (!packet.isPosition(new Object[]{packetKey})) {
            return;
        }

        final int climbTicks = data.getPositionProcessor(new Object[0]).getClimbableTicks(new Object[0]);
        final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);

        final boolean climbing = data.getPositionProcessor(new Object[0]).isClimbing(new Object[0]);

        // Values strictly between 0 and 1.25 end the check here
        final double velocityY = data.getVelocityProcessor(new Object[0]).getVelocityY(new Object[0]);
        if (velocityY < 1.25) {
            if (data.getVelocityProcessor(new Object[0]).getVelocityY(new Object[0]) > 0.0) {
                return;
            }
        }

        boolean onClimbable = false;
        if (data.getPositionProcessor(new Object[0]).getLowerBlock(new Object[0]) != null
                && data.getPositionProcessor(new Object[0]).getUpperBlock(new Object[0]) != null) {
            final Material lowerBlock = data.getPositionProcessor(new Object[0]).getLowerBlock(new Object[0]);
            final Material upperBlock = data.getPositionProcessor(new Object[0]).getUpperBlock(new Object[0]);
            if (BlockUtil.isClimbable(lowerBlock) && BlockUtil.isClimbable(upperBlock)) {
                onClimbable = true;
            }
        }

        final boolean rising = deltaY > 0.118 && climbTicks > 3 && climbing;

        final ExemptType[] exemptTypes = {ExemptType.JUMP_BOOST, ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.GLIDING,
                ExemptType.LEVITATION, ExemptType.SLEEPING, ExemptType.ENDER_PEARL, ExemptType.TELEPORT,
                ExemptType.WORLD_CHANGE, ExemptType.DEATH, ExemptType.RESPAWN};
        final boolean exempt = isExempt(new Object[]{exemptTypes});

        if (rising && !exempt && onClimbable) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer || deltaY > 1.0) {
                fail(new Object[]{strings[1] + deltaY + strings[0] + climbTicks, failKey});
            }
            return;
        }
        decreaseBuffer(new Object[0]);
    }

    // Decodes the string table used for the failure info
    static {
        final String[] decoded = new String[2];
        int index = 0;
        final String encoded = "";
        final int length = "".length();
        setControlFlag(111);
        char chunkLength = '\u0007';
        int offset = -1;
        outer:
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
            offset++;
            final char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int position = 0;
            boolean decodeNext = chars.length <= 1;
            while (true) {
                if (decodeNext) {
                    final int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 100;
                            break;
                        case 1:
                            mask = 65;
                            break;
                        case 2:
                            mask = 95;
                            break;
                        case 3:
                            mask = 123;
                            break;
                        case 4:
                            mask = 102;
                            break;
                        case 5:
                            mask = 23;
                            break;
                        default:
                            mask = 41;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (25 ^ mask));
                    position++;
                    decodeNext = false;
                    continue;
                }
                if (chars.length <= position) {
                    decoded[index++] = new String(chars).intern();
                    if ((offset += chunkLength) < length) {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                decodeNext = true;
            }
        }
    }

    public static void setControlFlag(final int flag) {
        controlFlag = flag;
    }

    public static int getControlFlag() {
        return controlFlag;
    }

    public static int getFlowOffset() {
        if (getControlFlag() == 0) {
            return 16;
        }
        return 0;
    }
}
