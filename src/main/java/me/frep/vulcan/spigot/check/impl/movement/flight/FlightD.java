package me.frep.vulcan.spigot.check.impl.movement.flight;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Flight", type = 'D', complexType = "Glide", experimental = false, description = "Invalid Y-Axis movement.")
public class FlightD extends AbstractCheck {

    // Parts of the debug message, decoded once when the class is loaded
    private static final String[] DEBUG_PARTS;

    static {
        final String[] decoded = new String[3];
        int index = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        char partLength = '\u0007';
        int offset = -1;
        outer:
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            final char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
            final int charCount = chars.length;
            int position = 0;
            boolean decodedStep = charCount > 1;
            while (true) {
                if (!decodedStep) {
                    final int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 6;
                            break;
                        case 1:
                            mask = 36;
                            break;
                        case 2:
                            mask = 52;
                            break;
                        case 3:
                            mask = 20;
                            break;
                        case 4:
                            mask = 119;
                            break;
                        case 5:
                            mask = 104;
                            break;
                        default:
                            mask = 117;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (31 ^ mask));
                    position++;
                    decodedStep = true;
                    continue;
                }
                if (charCount <= position) {
                    decoded[index++] = new String(chars).intern();
                    if ((offset += partLength) < encodedLength) {
                        partLength = encoded.charAt(offset);
                        break;
                    }
                    break outer;
                }
                decodedStep = false;
            }
        }
        DEBUG_PARTS = decoded;
    }

    public FlightD(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];

        final long positionKey = key ^ 0x2A8D82CF3BBEL;
        final long elapsedKey = key ^ 0x2B1BB5EB951DL;
        final long bufferKey = key ^ 0x3F37240CECDDL;
        final long failKey = key ^ 0x79CF5FF75A12L;

        if (!packet.isPosition(new Object[]{positionKey})) {
            return;
        }
        if (shouldSkip(new Object[0])) {
            return;
        }

        final int airTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final boolean recentVelocity = !elapsed(new Object[]{data.getVelocityProcessor(new Object[0]).getLastVelocityTick(new Object[0]), elapsedKey, 40});
        final boolean recentExplosion = !elapsed(new Object[]{data.getVelocityProcessor(new Object[0]).getLastExplosionTick(new Object[0]), elapsedKey, 52}) && airTicks < 30;
        final boolean recentCollision = data.getPositionProcessor(new Object[0]).getSinceCollisionTicks(new Object[0]) < 30;
        final ExemptType[] exemptions = {ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.FLIGHT, ExemptType.SLOW_FALLING, ExemptType.LEVITATION, ExemptType.GLIDING, ExemptType.WEB, ExemptType.ILLEGAL_BLOCK, ExemptType.BOAT, ExemptType.LIQUID, ExemptType.CLIMBABLE, ExemptType.FENCE, ExemptType.JOINED, ExemptType.SHULKER, ExemptType.RIPTIDE, ExemptType.TRAPDOOR, ExemptType.FAST, ExemptType.TELEPORT, ExemptType.RESPAWN, ExemptType.NEAR_GROUND, ExemptType.FISHING_ROD, ExemptType.VOID, ExemptType.ELYTRA, ExemptType.VEHICLE, ExemptType.CANCELLED_PLACE, ExemptType.SPECTATOR, ExemptType.PISTON, ExemptType.HIGH_JUMP_BOOST, ExemptType.NEAR_GROUND, ExemptType.SLIME, ExemptType.PARTIALLY_STUCK, ExemptType.FULLY_STUCK, ExemptType.BUKKIT_VELOCITY, ExemptType.COMBO_MODE, ExemptType.CHUNK};
        final boolean exempt = isExempt(new Object[]{exemptions});

        // Block placing allows a longer time in the air
        int maxAirTicks = 16;
        if (isExempt(new Object[]{ExemptType.BLOCK_PLACE})) {
            maxAirTicks += 30;
        }

        final long transactionPing = data.getConnectionProcessor(new Object[0]).getTransactionPing(new Object[0]);
        final boolean flying = airTicks > maxAirTicks && deltaY > -0.75;

        if (flying && !exempt && !recentExplosion && !recentVelocity && !recentCollision) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                final String info = DEBUG_PARTS[1] + deltaY + DEBUG_PARTS[2] + airTicks + DEBUG_PARTS[0] + transactionPing;
                this.fail(new Object[]{info, failKey});
            }
            return;
        }

        decreaseBuffer(new Object[0]);
    }
}
