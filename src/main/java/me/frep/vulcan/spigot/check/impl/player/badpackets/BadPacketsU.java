/*
 * Flags keep-alive packets whose id is 0 and reports a message built from prefix and the id. The
 * class also holds the static table that BadPacketsR and BadPacketsS read: their checks run only
 * while getTable returns null.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.keepalive.WrappedPacketInKeepAlive;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'U', complexType = "Keep Alive", experimental = false, description = "Invalid KeepAlive packets.")
public class BadPacketsU extends AbstractCheck {
    private static int[] table;
    private static final String prefix;
    static {
        if (getTable() != null) setTable(new int[2]);
        // xor-masked per character
        char[] chars = "".toCharArray();
        int index = 0;
        // The guard skips the loop when there are no characters, because a do-while would
        // otherwise index position 0.
        if (chars.length > 0) do {
            int mask;
            // The mask cycles with period 7 over character positions. For example, position 9
            // gives 9 % 7 = 2 and mask 18, so that character is xored with 26 ^ 18 = 8.
            switch (index % 7) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 54;
                    break;
                case 4:
                    mask = 101;
                    break;
                case 5:
                    mask = 29;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (26 ^ mask));
            index++;
        } while (index < chars.length);
        // Interned once at class load and reused as the prefix of the failure message.
        prefix = new String(chars).intern();
    }

    public BadPacketsU(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] os) {
        long key = (long) os[0];
        Packet packet = (Packet) os[1];
        long keepAliveKey = key ^ 0x2b887f3d793dl;
        long idKey = key ^ 0x53fe875a810al;
        long failKey = key ^ 0x79cf5ff75a12l;

        if (packet.isKeepAlive(new Object[]{keepAliveKey})) {
            WrappedPacketInKeepAlive wrapper = new WrappedPacketInKeepAlive(packet.getRawPacket(new Object[0]));
            // Only a positive key enables the check, and the id is read a second time for the
            // message.
            if (key > 0 && wrapper.getId(new Object[]{idKey}) == 0)
                fail(new Object[]{prefix + wrapper.getId(new Object[]{idKey}), failKey});
        }
    }

    public static void setTable(int[] table) {
        BadPacketsU.table = table;
    }

    public static int[] getTable() {
        return table;
    }
}
