/*
 * Detects a player who stays airborne while barely moving vertically. Each call to handle takes a
 * long and a Packet and derives three per-purpose longs from the long by XOR. It reads vertical
 * movement and air time from the player's position processor and filters out states covered by the
 * exemption list. It then either lowers the per-check buffer, or raises it and reports through
 * fail once the buffer passes maxBuffer. The static key set by setKey and the strings prepared in
 * the static block decide which branch runs and the detail text of a report.
 */
package me.frep.vulcan.spigot.check.impl.movement.flight;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Flight" , type = 'E', complexType = "Hover" , experimental = false , description = "Invalid Y-Axis movement.")
public class FlightE
        extends AbstractCheck {
    /**
     * Shared by every FlightE instance; handle uses only whether it is null to choose between its
     * two flows.
     */
    private static String key;
    /**
     * Three message fragments filled by the static block; handle joins them with acceleration,
     * deltaY and the tick count to build the report text.
     */
    private static final String[] strings;

    public FlightE(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] objects) {
        final long baseKey = (long) objects[0];
        final Packet packet = (Packet) objects[1];
        final long positionKey = baseKey ^ 0x2a8d82cf3bbeL;
        final long bufferKey = baseKey ^ 0x3f37240cecddL;
        final long failKey = baseKey ^ 0x79cf5ff75a12L;
        final String marker = getKey();
        final boolean position = packet.isPosition(new Object[]{positionKey});
        // With a key set, only position packets that shouldSkip does not reject go on; with no
        // key, position packets are dropped instead.
        if (marker != null) {
            if (!position) {
                return;
            }
            if (this.shouldSkip(new Object[0])) {
                return;
            }
        } else if (position) {
            return;
        }
        final double deltaY = this.data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        // Acceleration is the size of the change in vertical speed between the last two moves,
        // e.g. deltaY -0.01 after -0.02 gives 0.01.
        final double acceleration = Math.abs(deltaY - this.data.getPositionProcessor(new Object[0]).getLastDeltaY(new Object[0]));
        final int airTicks = this.data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        final long ticks = this.data.getTickProcessor(new Object[0]).getTicks(new Object[0]);
        // hovering: in the air for more than one tick with a small, nearly constant vertical motion
        final int hovering;
        if (marker == null) {
            hovering = airTicks;
        } else if (baseKey <= 0L) {
            hovering = (airTicks >= 0) ? 0 : 1;
        } else if (airTicks > 1 && Math.abs(deltaY) < 0.5 && acceleration < 0.05) {
            hovering = 1;
        } else {
            hovering = 0;
        }
        // Any matching exemption below turns a hover into a buffer decrease rather than a report.
        final ExemptType[] array = new ExemptType[29];
        array[0] = ExemptType.FLIGHT;
        array[1] = ExemptType.CREATIVE;
        array[2] = ExemptType.FLIGHT;
        array[3] = ExemptType.SLOW_FALLING;
        array[4] = ExemptType.LEVITATION;
        array[5] = ExemptType.GLIDING;
        array[6] = ExemptType.WEB;
        array[7] = ExemptType.LIQUID;
        array[8] = ExemptType.VEHICLE;
        array[9] = ExemptType.LIQUID;
        array[10] = ExemptType.CLIMBABLE;
        array[11] = ExemptType.ILLEGAL_BLOCK;
        array[12] = ExemptType.BOAT;
        array[13] = ExemptType.SHULKER;
        array[14] = ExemptType.BLOCK_PLACE_FAST;
        array[15] = ExemptType.TRAPDOOR;
        array[16] = ExemptType.WORLD_CHANGE;
        array[17] = ExemptType.TELEPORT;
        array[18] = ExemptType.ELYTRA;
        array[19] = ExemptType.DEATH;
        array[20] = ExemptType.RESPAWN;
        array[21] = ExemptType.LILY_PAD;
        array[22] = ExemptType.SPECTATOR;
        array[23] = ExemptType.COMBO_MODE;
        array[24] = ExemptType.HONEY;
        array[25] = ExemptType.CANCELLED_PLACE;
        array[26] = ExemptType.BUKKIT_VELOCITY;
        array[27] = ExemptType.FENCE;
        array[28] = ExemptType.CHUNK;
        final boolean exempt = this.isExempt(new Object[]{array});
        int result = hovering;
        // On the non-negative-key path a non-hover lowers the buffer and stops; a hover is then
        // replaced by the exemption result, so 0 from here on means flag.
        if (baseKey >= 0L && marker != null) {
            if (result == 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            result = exempt ? 1 : 0;
        }
        final String info;
        if (marker != null) {
            if (result != 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            if (baseKey <= 0L) {
                info = marker;
            } else if (this.increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                info = strings[2] + acceleration + strings[0] + deltaY + strings[1] + ticks;
            } else {
                return;
            }
        } else {
            if (result <= 0) {
                return;
            }
            info = strings[2] + acceleration + strings[0] + deltaY + strings[1] + ticks;
        }
        // failKey travels with the detail text so fail receives both in one argument array.
        this.fail(new Object[]{info, failKey});
        // On the keyless path with a positive long, each report is followed by a buffer decrease.
        if (baseKey > 0L && marker == null) {
            this.decreaseBuffer(new Object[0]);
        }
    }

    public static void setKey(final String key) {
        FlightE.key = key;
    }

    public static String getKey() {
        return FlightE.key;
    }

    static {
        // Builds up to three strings for the fragments used by handle, and sets the shared key to
        // a non-null value when the class initialises.
        final String[] decoded = new String[3];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        setKey("");
        char chunkLength = '\b';
        int index = -1;
        // If the encoded text is empty, every slot becomes an empty string and the array is
        // published at once.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
            // The first chunk is eight characters from index 0; the pre-increment skips the length
            // character, so each later chunk starts one past the character that gave its length.
            final char[] chars = encoded.substring(++index, index + chunkLength).toCharArray();
            int position = 0;
            // each character is XORed with 102 and a rotating seven-value mask
            do {
                final int mask;
                switch (position % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 46;
                        break;
                    case 4:
                        mask = 7;
                        break;
                    case 5:
                        mask = 123;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                // Applying the same XOR twice restores a character, so the transform works in both
                // directions.
                chars[position] = (char) (chars[position] ^ (102 ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            // After a chunk, the next character holds the following chunk's length; when the text
            // runs out the filled array is published and the loop ends.
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
            } else {
                strings = decoded;
                break;
            }
        }
    }
}
