package me.frep.vulcan.spigot.check.impl.combat.velocity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Velocity", type = 'H', complexType = "Vertical Addition", experimental = true, description = "Additional vertical velocity.")
public class VelocityH extends AbstractCheck {
    private static int flowState;
    private static final String[] strings;

    static {
        // Decodes the text fragments used in the violation info
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        setFlowState(0);
        char chunkLength = '\u000b';
        int position = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (70 ^ mask));
                j++;
            } while (j < chars.length);
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        strings = decoded;
    }

    public VelocityH(PlayerData player) {
        super(player);
    }

    @Override
    public void handle(Object[] arguments) {
        long key = (Long) arguments[0];
        final Packet packet = (Packet) arguments[1];
        final long movementKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final int guard = getFlowGuard();

        final boolean movement = packet.isPosition(new Object[]{movementKey});
        int sinceVelocityTicks;
        if (guard != 0) {
            if (!movement) {
                return;
            }
            sinceVelocityTicks = this.getTicks(new Object[0]) - data.getVelocityProcessor(new Object[0]).getLastVelocityTick(new Object[0]);
        } else {
            sinceVelocityTicks = movement ? 1 : 0;
        }
        final int sinceTeleportTicks = this.getTicks(new Object[0]) - data.getActionProcessor(new Object[0]).getSinceTeleportTicks(new Object[0]);

        // Only check shortly after one of the two tracked events
        if (guard != 0) {
            if (sinceVelocityTicks >= 30 && sinceTeleportTicks >= 30) {
                return;
            }
        } else if (sinceVelocityTicks >= 30) {
            return;
        }

        final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final double velocityY = data.getVelocityProcessor(new Object[0]).getVelocityY(new Object[0]);

        final double distanceDifference = deltaY - velocityY;
        final ExemptType[] exemptTypes = {ExemptType.CREATIVE, ExemptType.SPECTATOR, ExemptType.FLIGHT, ExemptType.ELYTRA,
                ExemptType.GLIDING, ExemptType.BUBBLE_COLUMN, ExemptType.LIQUID, ExemptType.JUMP_BOOST, ExemptType.SLIME,
                ExemptType.HONEY, ExemptType.RIPTIDE, ExemptType.SLEEPING, ExemptType.ENDER_PEARL, ExemptType.TELEPORT,
                ExemptType.WORLD_CHANGE, ExemptType.SERVER_POSITION, ExemptType.JOINED, ExemptType.RESPAWN, ExemptType.DEATH,
                ExemptType.LEVITATION, ExemptType.NEAR_GROUND};
        final boolean exempt = isExempt(new Object[]{exemptTypes});
        final boolean distanceThreshold = distanceDifference > 1.0E-5;
        final String info = strings[1] + deltaY + strings[0] + velocityY;

        if (guard == 0) {
            if (!distanceThreshold) {
                return;
            }
            fail(new Object[]{info, failKey});
            if (key > 0L) {
                decreaseBuffer(new Object[0]);
            }
            return;
        }

        if (!distanceThreshold) {
            decreaseBuffer(new Object[0]);
            return;
        }
        if (key > 0L) {
            // Moved up by more than the vertical velocity while not exempt
            if (!(deltaY > 0.0) || exempt || !(velocityY > 0.025)) {
                decreaseBuffer(new Object[0]);
                return;
            }
        } else if (key < 0L) {
            fail(new Object[]{info, failKey});
            return;
        }
        if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
            fail(new Object[]{info, failKey});
        }
    }

    public static void setFlowState(int state) {
        flowState = state;
    }

    public static int getFlowState() {
        return flowState;
    }

    public static int getFlowGuard() {
        int state = getFlowState();
        if (state == 0) {
            return 5;
        }
        return 0;
    }
}
