/*
 * Flags a held-item-slot packet that selects the same slot as the previous such packet from the
 * same player. Each instance keeps lastSlot and compares every incoming selection against it. It
 * then overwrites lastSlot, so only two consecutive packets can match. fail receives labels[1],
 * the new slot, labels[0] and the remembered slot. labels is built at class load with the same
 * length-prefixed table scheme as BadPacketsF, but its first segment is 10 chars long.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.helditemslot.WrappedPacketInHeldItemSlot;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'G', complexType = "Hotbar", experimental = false, description = "Invalid HeldItemSlot packet.")
public class BadPacketsG extends AbstractCheck
{
    /**
     * This is the slot from the last held-item-slot packet, starting at -1, so a first packet only
     * matches if it also carries -1.
     */
    private int lastSlot;
    private static final String[] labels;
    
    // Decodes the obfuscated string table; each segment's length precedes it.
    static {
        final String[] decoded = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = packed.length();
        int segmentLength = 10;
        int offset = -1;
        while (true) { if (packed.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                final int key;
                switch (index % 7) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 63;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 88;
                        break;
                    case 4:
                        key = 30;
                        break;
                    case 5:
                        key = 37;
                        break;
                    default:
                        key = 40;
                        break;
                }
                // The XOR here pairs 110 with the seven-entry key cycle picked by position modulo
                // 7.
                chars[index] = (char) (chars[index] ^ (110 ^ key));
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
    
    public BadPacketsG(final PlayerData profile) {
        super(profile);
        this.lastSlot = -1;
    }
    
    @Override
    public void handle(final Object[] args) {
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        final long packetKey = key ^ 0x68610A4983F9L;
        final long failKey = key ^ 0x79CF5FF75A12L;
        if (packet.isHeldItemSlot(new Object[]{packetKey})) {
            final int slot = new WrappedPacketInHeldItemSlot(packet.getRawPacket(new Object[0])).getCurrentSelectedSlot(new Object[0]);
            // Like BadPacketsC, this needs a strictly positive key. Slots 3 then 3 fail, while 3
            // then 4 pass.
            if (key > 0L && slot == this.lastSlot) {
                this.fail(new Object[]{BadPacketsG.labels[1] + slot + BadPacketsG.labels[0] + this.lastSlot, failKey});
            }
            // The update must follow the comparison, because assigning first would make every
            // packet equal to lastSlot. It runs whether or not the check failed, so a repeated
            // slot keeps matching on each further repeat.
            this.lastSlot = slot;
        }
    }
}
