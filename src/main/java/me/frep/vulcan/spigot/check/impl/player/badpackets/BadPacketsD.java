/*
 * Flags a respawn request sent while the player still has more than 4 health. handle derives three
 * keys from the incoming key and keeps to client command packets. It wraps the raw packet and
 * skips players for whom isExempt reports any of death, world change, teleport, join or low
 * health. Only a PERFORM_RESPAWN command then reads the player's health and may call fail with
 * prefix followed by that health. prefix is built at class load the same way as in the other
 * checks, using 89 in the XOR.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.clientcommand.WrappedPacketInClientCommand;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'D', complexType = "Respawn", experimental = false, description = "Spoofed Respawn packet.")
public class BadPacketsD extends AbstractCheck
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
                    key = 37;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 66;
                    break;
                case 4:
                    key = 62;
                    break;
                case 5:
                    key = 66;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (89 ^ key));
            index++;
        } while (index < chars.length);
        prefix = new String(chars).intern();
    }
    
    public BadPacketsD(final PlayerData profile) {
        super(profile);
    }
    
    @Override
    public void handle(final Object[] args) {
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        final long commandKey = key ^ 0x11EFFBA4BD28L;
        final long packetKey = key ^ 0x181A2FEEC9FDL;
        final long failKey = key ^ 0x79CF5FF75A12L;
        // packetKey goes to isClientCommand, commandKey to getClientCommand and failKey to fail.
        if (packet.isClientCommand(new Object[]{packetKey})) {
            final WrappedPacketInClientCommand command = new WrappedPacketInClientCommand(packet.getRawPacket(new Object[0]));
            // The exemption is computed for every client command, before the command type is
            // known.
            final ExemptType[] exemptTypes = {ExemptType.DEATH, ExemptType.WORLD_CHANGE, ExemptType.TELEPORT, ExemptType.JOINED, ExemptType.LOW_HEALTH};
            final boolean exempt = this.isExempt(new Object[]{exemptTypes});
            if (command.getClientCommand(new Object[]{commandKey}) == WrappedPacketInClientCommand.ClientCommand.PERFORM_RESPAWN && !exempt) {
                final double health = data.getPlayer(new Object[0]).getHealth();
                // A key of zero still allows a fail here, unlike the strict test in BadPacketsC.
                // Health of exactly 4.0 passes, while 4.5 fails.
                if (key >= 0L && health > 4.0) {
                    this.fail(new Object[]{BadPacketsD.prefix + health, failKey});
                }
            }
        }
    }
}
