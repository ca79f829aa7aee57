/*
 * Flags a player whose rotation carries a pitch beyond 90 degrees either way. handle takes a long
 * key and a Packet from args and derives two more keys from the first by XOR. It asks the packet
 * whether it is a rotation, then reads the current pitch from the player data's rotation
 * processor. Failures go to fail with prefix followed by the pitch, and prefix is built once at
 * class load, before any instance runs.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'C', complexType = "Pitch", experimental = false, description = "Impossible pitch.")
public class BadPacketsC extends AbstractCheck
{
    private static final String prefix;
    
    // Decodes the obfuscated string.
    static {
        final char[] chars = "".toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            final int key;
            switch (index % 7) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 68;
                    break;
                case 4:
                    key = 103;
                    break;
                case 5:
                    key = 66;
                    break;
                default:
                    key = 59;
                    break;
            }
            // Each char is XORed with 62 combined with a key picked by its position modulo 7, so
            // the key pattern repeats every seven chars; position 8, for example, uses the case 1
            // key.
            chars[index] = (char) (chars[index] ^ (62 ^ key));
            index++;
        } while (index < chars.length);
        prefix = new String(chars).intern();
    }
    
    public BadPacketsC(final PlayerData profile) {
        super(profile);
    }
    
    @Override
    public void handle(final Object[] args) {
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        // packetKey only feeds isRotation and failKey only feeds fail.
        final long packetKey = key ^ 0x6FEBED6B308EL;
        final long failKey = key ^ 0x79CF5FF75A12L;
        if (packet.isRotation(new Object[]{packetKey})) {
            final float pitch = data.getRotationProcessor(new Object[0]).getPitch(new Object[0]);
            // A strictly positive key is required here. Exactly 90 or -90 passes, while a pitch of
            // -91.5 gives an absolute value of 91.5 and fails.
            if (key > 0L && Math.abs(pitch) > 90.0f) {
                this.fail(new Object[]{BadPacketsC.prefix + pitch, failKey});
            }
        }
    }
}
