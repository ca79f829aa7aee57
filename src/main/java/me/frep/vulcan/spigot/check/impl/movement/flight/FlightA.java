package me.frep.vulcan.spigot.check.impl.movement.flight;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Flight", type = 'A', complexType = "Prediction [S]", description = "Invalid Y-Axis movement.", experimental = false)
public class FlightA extends AbstractCheck {

    private static final String[] labels;

    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        int cipherKey = 90;
        boolean lastPart = false;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (cipherKey ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // the next chunk length is stored in front of the chunk
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // second encoded part, read with another key
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            cipherKey = 106;
            lastPart = true;
        }
        labels = decoded;
    }

    public FlightA(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {

        long key = (long) args[0];

        Packet move = (Packet) args[1];

        long flyingKey = key ^ 0x2A8D82CF3BBEL;
        long elapsedKey = key ^ 0x2B1BB5EB951DL;
        long bufferKey = key ^ 0x3f37240cecddL;
        long validKey = key ^ 0x6160930DD40AL;
        long failKey = key ^ 0x79CF5FF75A12L;

        // the branches below depend on whether this value is null and on the sign of the key
        String flag = FlightE.getKey();

        int airTicks;
        if (flag == null) {
            airTicks = move.isPosition(new Object[] {flyingKey}) ? 1 : 0;
        } else {
            if (!move.isPosition(new Object[] {flyingKey})) return;
            if (shouldSkip(new Object[0])) return;
            airTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        }

        double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);

        double difference = Math.abs(deltaY - (data.getPositionProcessor(new Object[0]).getLastDeltaY(new Object[0]) - 0.08) * 0.98F);

        boolean failed = elapsed(new Object[] {data.getActionProcessor(new Object[0]).getLastActionTick(new Object[0]), elapsedKey, 40});
        if (flag != null) failed = !failed;
        ExemptType[] disabled = new ExemptType[] {
                ExemptType.FLIGHT,
                ExemptType.CREATIVE,
                ExemptType.FLIGHT,
                ExemptType.SLOW_FALLING,
                ExemptType.LEVITATION,
                ExemptType.GLIDING,
                ExemptType.WEB,
                ExemptType.BOAT,
                ExemptType.LIQUID,
                ExemptType.ILLEGAL_BLOCK,
                ExemptType.CLIMBABLE,
                ExemptType.SHULKER,
                ExemptType.TRAPDOOR,
                ExemptType.FISHING_ROD,
                ExemptType.ELYTRA,
                ExemptType.RESPAWN,
                ExemptType.DEATH,
                ExemptType.LILY_PAD,
                ExemptType.SPECTATOR,
                ExemptType.HONEY,
                ExemptType.CHORUS_FRUIT,
                ExemptType.VEHICLE,
                ExemptType.TELEPORT,
                ExemptType.CHAIN,
                ExemptType.WORLD_CHANGE,
                ExemptType.CANCELLED_PLACE,
                ExemptType.CANCELLED_BREAK,
                ExemptType.BUKKIT_VELOCITY,
                ExemptType.FENCE,
                ExemptType.COMBO_MODE,
                ExemptType.ENDER_PEARL,
                ExemptType.BLOCK_PLACE_FAST,
                ExemptType.CHUNK
        };

        boolean exempt = isExempt(new Object[] {disabled});

        if (flag == null) {
            if (airTicks != 0) return;
        } else if (airTicks < 30 && isExempt(new Object[] {ExemptType.PISTON})) {
            return;
        }

        long ping = data.getConnectionProcessor(new Object[0]).getPing(new Object[0]);

        final boolean valid = data.getPositionProcessor(new Object[0]).isValid(new Object[] {validKey});

        boolean invalidFlyingPacket = flag == null
                ? airTicks != 0
                : key < 0L ? airTicks > 0 : airTicks > 3 && difference > 0.00000001;

        int ticks = getTicks(new Object[0]);
        int lastTick = data.getPositionProcessor(new Object[0]).getLastTick(new Object[0]);
        boolean recent = key > 0L ? ticks - lastTick < 150 : ticks < lastTick;

        if (flag != null) {
            if (key > 0L) {
                if (!invalidFlyingPacket || exempt || failed) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                if (!(increaseBuffer(new Object[] {bufferKey}) > maxBuffer)
                        && (airTicks <= 50 || !(difference > 0.1) || !valid || recent)) {
                    return;
                }
            } else if (key == 0L) {
                if (invalidFlyingPacket) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                if (!failed && (airTicks <= 50 || !(difference > 0.1) || !valid || recent)) {
                    return;
                }
            } else {
                if (invalidFlyingPacket) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                fail(new Object[] {flag, failKey});
                return;
            }
        } else if (key >= 0L ? !invalidFlyingPacket && airTicks != 0 : invalidFlyingPacket) {
            return;
        }

        final String fullDetails = labels[1] + deltaY
                + labels[3] + difference
                + labels[0] + airTicks
                + labels[2] + ping;

        fail(new Object[] {fullDetails, failKey});

        if (key > 0L && flag == null) decreaseBuffer(new Object[0]);
    }
}
