package me.frep.vulcan.spigot.check.impl.movement.flight;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Flight", type = 'B', experimental = false, complexType = "Prediction [C]", description = "Invalid Y-Axis movement.")
public class FlightB extends AbstractCheck {
    private static final String[] debugParts;

    public FlightB(PlayerData check) {
        super(check);
    }

    @Override
    public void handle(Object[] objects) {
        long key = (long) objects[0];
        Packet packet = (Packet) objects[1];
        final long positionKey = key ^ 0x2a8d82cf3bbeL;
        final long elapsedKey = key ^ 0x2b1bb5eb951dL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final String token = FlightE.getKey();
        int airTicks = packet.isPosition(new Object[]{positionKey}) ? 1 : 0;
        if (token != null) {
            if (airTicks == 0) return;
            if (shouldSkip(new Object[0])) return;
            airTicks = this.data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        }
        final double deltaY = this.data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final double predictedDeltaY = (this.data.getPositionProcessor(new Object[0]).getLastDeltaY(new Object[0]) - 0.08) * 0.9800000190734863;
        final double deltaYDiff = Math.abs(deltaY - predictedDeltaY);
        final int lastActionTick = this.data.getActionProcessor(new Object[0]).getLastActionTick(new Object[0]);
        boolean actionElapsed = elapsed(new Object[]{lastActionTick, elapsedKey, 40});
        if (token != null) actionElapsed = !actionElapsed;
        final boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.FLIGHT, ExemptType.CREATIVE,
                ExemptType.FLIGHT, ExemptType.SLOW_FALLING, ExemptType.LEVITATION, ExemptType.GLIDING, ExemptType.VEHICLE,
                ExemptType.CLIMBABLE, ExemptType.LIQUID, ExemptType.TELEPORT, ExemptType.WEB, ExemptType.PLACING,
                ExemptType.SLIME, ExemptType.JOINED, ExemptType.HONEY, ExemptType.FISHING_ROD, ExemptType.EMPTIED_BUCKET,
                ExemptType.SWEET_BERRIES, ExemptType.BUBBLE_COLUMN, ExemptType.ELYTRA, ExemptType.SCAFFOLDING,
                ExemptType.ANVIL, ExemptType.END_ROD, ExemptType.SPECTATOR, ExemptType.FAST, ExemptType.LAG_SPIKE,
                ExemptType.BUKKIT_VELOCITY, ExemptType.COMBO_MODE,
                ExemptType.KELP, ExemptType.BLOCK_BREAK, ExemptType.FENCE_GATE, ExemptType.TRAPDOOR, ExemptType.JOINED_CHUNK_LOAD, ExemptType.CHUNK}});
        final int ticks = this.data.getTickProcessor(new Object[0]).getTicks(new Object[0]);
        final boolean damaged = token == null ? ticks < 20 : ticks < 20 && airTicks < 20;
        final boolean invalid;
        if (token == null) {
            invalid = airTicks != 0;
        } else if (key <= 0) {
            invalid = airTicks > 0;
        } else {
            invalid = airTicks > 3 && deltaYDiff > 1.0E-8;
        }
        final long transactionPing = this.data.getConnectionProcessor(new Object[0]).getTransactionPing(new Object[0]);
        decay: {
            boolean condition = invalid;
            if (key > 0 && token != null) {
                if (!condition) break decay;
                condition = exempt;
            }
            if (key >= 0 && token != null) {
                if (condition) break decay;
                condition = damaged;
            }
            if (key > 0 && token != null) {
                if (condition) break decay;
                condition = actionElapsed;
            }
            if (token != null) {
                if (condition) break decay;
                if (key < 0) {
                    fail(new Object[]{token, failKey});
                    return;
                }
                if (!(increaseBuffer(new Object[]{bufferKey}) > maxBuffer)) return;
            } else if (!condition) {
                return;
            }
            final String info = debugParts[1] + deltaY + debugParts[3] + deltaYDiff + debugParts[0] + airTicks
                    + debugParts[2] + transactionPing;
            fail(new Object[]{info, failKey});
            if (key >= 0 && token == null) break decay;
            return;
        }
        decreaseBuffer(new Object[0]);
    }

    // Decodes the parts of the debug message; each block is a sequence of length-prefixed chunks.
    static {
        final String[] decoded = new String[4];
        int count = 0;
        String encrypted = "";
        int length = "".length();
        char chunkLength = '\u0007';
        int key = 5;
        int index = -1;
        while (true) { if (encrypted.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            index++;
            final char[] chars = encrypted.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                final int mask;
                switch (position % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 71;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < length) {
                chunkLength = encrypted.charAt(index);
                continue;
            }
            if (key == 66) {
                break;
            }
            // the second block uses its own key
            encrypted = "";
            length = "".length();
            chunkLength = '\u0007';
            key = 66;
            index = -1;
        }
        debugParts = decoded;
    }
}
