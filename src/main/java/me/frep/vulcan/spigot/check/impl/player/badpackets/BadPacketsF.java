/*
 * Flags steer-vehicle packets whose sideways or forward input exceeds 0.98 in magnitude. handle
 * wraps the raw packet and reads both inputs. It first grades the sideways value three ways, and
 * only when BadPacketsU.getTable() returns null does it also test the forward value. fail receives
 * labels[1], the sideways value, labels[0] and the forward value joined in that order. labels is
 * filled once at class load from a packed table.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.steervehicle.WrappedPacketInSteerVehicle;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'F', complexType = "Steer Vehicle", experimental = false, description = "Invalid Steer Vehicle packet.")
public class BadPacketsF extends AbstractCheck
{
    private static final String[] labels;
    
    // Decodes the obfuscated string table; each segment's length precedes it.
    static {
        // The table has room for exactly two entries. The first segment's length is fixed at 6,
        // and each later length is the char stored right after the previous segment.
        final String[] decoded = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = packed.length();
        int segmentLength = 6;
        // offset starts at -1 because each pass increments it before reading. The first pass reads
        // chars 0 to 5, offset then becomes 6, where the next length is read, and the next pass
        // starts at 7.
        int offset = -1;
        while (true) { if (packed.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                final int key;
                switch (index % 7) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 82;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 103;
                        break;
                    case 4:
                        key = 43;
                        break;
                    case 5:
                        key = 38;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (109 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        labels = decoded;
    }
    
    public BadPacketsF(final PlayerData profile) {
        super(profile);
    }
    
    @Override
    public void handle(final Object[] args) {
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        final long failKey = key ^ 0x79CF5FF75A12L;
        final long packetKey = key ^ 0x4670FE8FE7D4L;
        // The table is fetched on every call, even for packets that are not steer-vehicle packets.
        final int[] state = BadPacketsU.getTable();
        if (packet.isSteerVehicle(new Object[]{packetKey})) {
            final WrappedPacketInSteerVehicle vehicle = new WrappedPacketInSteerVehicle(packet.getRawPacket(new Object[0]));
            final float sideways = vehicle.getSideValue(new Object[0]);
            final float forward = vehicle.getForwardValue(new Object[0]);
            final float absSideways = Math.abs(sideways);
            // The result is 1 when the sideways magnitude is above 0.98, 0 at exactly 0.98, and -1
            // below it or when the value is NaN.
            int invalid = absSideways > 0.98f ? 1 : absSideways == 0.98f ? 0 : -1;
            // With a state present, the sideways comparison result is used directly.
            if (state == null) {
                // On this path the result is only 1 or 0. For example, sideways 0.98 with forward
                // 1.0 gives 0 first and then 1 from the forward test, while sideways 0.5 with
                // forward 0.5 ends at 0.
                if (invalid > 0) {
                    invalid = 1;
                }
                else {
                    final float absForward = Math.abs(forward);
                    invalid = absForward > 0.98f ? 1 : 0;
                }
            }
            // Any non-zero result fails, provided the key is zero or positive.
            if (key >= 0L && invalid != 0) {
                this.fail(new Object[]{BadPacketsF.labels[1] + sideways + BadPacketsF.labels[0] + forward, failKey});
            }
        }
    }
}
