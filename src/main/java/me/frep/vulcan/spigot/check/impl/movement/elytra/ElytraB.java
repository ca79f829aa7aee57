/*
 * Flags an airborne player whose vertical position changes sharply while horizontal movement is
 * almost zero, with the threshold state shared through a static flag that the static block sets to
 * false at class load. handle takes a long key and a Packet from its argument array and derives
 * the keys it passes to the packet, buffer and fail calls. It reads air ticks and deltas from the
 * position processor, weighs them against the firework exemption and the buffer, then calls fail
 * with a message built from the decoded fragments.
 */
package me.frep.vulcan.spigot.check.impl.movement.elytra;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Elytra", type = 'B', experimental = true, description = "Invalid Y-Axis change.")
public class ElytraB extends AbstractCheck {

    private static final String[] strings;

    static {
        // The field declared at the end of the class has no initializer, so this value is the one
        // that stands once class loading finishes.
        setActive(false);

        // Decodes the fragments of the fail message
        final String[] decoded = new String[3];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        char chunkLength = 7;
        int index = -1;
        // Each chunk is read, then every character is XORed with a salt chosen by its position
        // modulo 7; the character after a chunk gives the next chunk's length, and the loop stops
        // when the index passes the end or at once when the source holds no characters.
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            index++;
            final char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                final int salt = switch (position % 7) {
                    case 0 -> 124;
                    case 1 -> 26;
                    case 2 -> 109;
                    case 3 -> 9;
                    case 4 -> 70;
                    case 5 -> 68;
                    default -> 63;
                };
                chars[position] = (char) (chars[position] ^ (70 ^ salt));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(index);
        }
        strings = decoded;
    }

    public ElytraB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] info) {

        final long key = (Long) info[0];
        final Packet packet = (Packet) info[1];

        // Each derived key goes to exactly one call: packet test, buffer increase or fail.
        final long flyingKey = key ^ 0x2a8d82cf3bbeL;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        final boolean activeFlag = isActive();

        // While inactive, a non-position packet returns here and the real air tick count replaces
        // the 1.
        int airTicks = packet.isPosition(new Object[]{flyingKey}) ? 1 : 0;
        if (!activeFlag) {
            if (airTicks == 0) {
                return;
            }
            airTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        }

        final boolean exempt = isExempt(new Object[]{ExemptType.FIREWORK});
        final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);

        final boolean invalid;
        if (activeFlag) {
            invalid = airTicks != 0;
        } else if (key < 0L) {
            invalid = airTicks < 0;
        } else {
            // Example: airTicks 25, deltaY 2.0, deltaXZ 0.0 gives true; deltaXZ 0.5 or airTicks 20
            // gives false.
            invalid = airTicks > 20 && deltaY > 1.5D && deltaXZ < 1.0E-10D;
        }

        if (activeFlag) {
            if (!invalid) {
                return;
            }
        } else {
            // The key's sign picks which test resets the buffer; a firework exemption also resets
            // it on the positive-key side.
            if (key < 0L ? invalid : !invalid || exempt) {
                decreaseBuffer(new Object[0]);
                return;
            }
            // With a positive key, fail runs only once the raised buffer exceeds maxBuffer.
            if (key > 0L && !(increaseBuffer(new Object[]{bufferKey}) > maxBuffer)) {
                return;
            }
        }

        final String message = strings[1] + deltaXZ + strings[0] + airTicks + strings[2] + deltaY;
        fail(new Object[]{message, failKey});

        if (activeFlag && key > 0L) {
            decreaseBuffer(new Object[0]);
        }
    }

    public static void setActive(boolean active) {
        ElytraB.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isNotActive() {
        return !(isActive());
    }

    private static boolean active;
}
