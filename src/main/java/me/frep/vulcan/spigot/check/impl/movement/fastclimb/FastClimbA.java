package me.frep.vulcan.spigot.check.impl.movement.fastclimb;

import me.frep.vulcan.spigot.VulcanBlockUtil;
import me.frep.vulcan.spigot.VulcanExemptType;
import me.frep.vulcan.spigot.VulcanPacket;
import me.frep.vulcan.spigot.VulcanPlayerData;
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

    public FastClimbA(final VulcanPlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] parameters) {
        final long key = (long) parameters[0];
        final VulcanPacket packet = (VulcanPacket) parameters[1];
        final long packetKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        if (!packet.isMovement(new Object[]{packetKey})) {
            return;
        }

        final int climbTicks = data.getPositionProcessor(new Object[0]).getClimbTicks(new Object[0]);
        final double mcpHorizontalDistance = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);

        final boolean hovering = data.getPositionProcessor(new Object[0]).isClimbing(new Object[0]);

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
            if (VulcanBlockUtil.isClimbable(lowerBlock) && VulcanBlockUtil.isClimbable(upperBlock)) {
                onClimbable = true;
            }
        }

        final boolean rising = mcpHorizontalDistance > 0.118 && climbTicks > 3 && hovering;

        final VulcanExemptType[] exemptTypes = {VulcanExemptType.JUMP_BOOST, VulcanExemptType.FLIGHT, VulcanExemptType.CREATIVE, VulcanExemptType.GLIDING,
                VulcanExemptType.LEVITATION, VulcanExemptType.SLEEPING, VulcanExemptType.ENDER_PEARL, VulcanExemptType.TELEPORT,
                VulcanExemptType.WORLD_CHANGE, VulcanExemptType.DEATH, VulcanExemptType.RESPAWN};
        final boolean exempt = isExempt(new Object[]{exemptTypes});

        if (rising && !exempt && onClimbable) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer || mcpHorizontalDistance > 1.0) {
                fail(new Object[]{strings[1] + mcpHorizontalDistance + strings[0] + climbTicks, failKey});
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
        while (true) {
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
