package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.keepalive.WrappedPacketInKeepAlive;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'T', complexType = "Keep Alive", experimental = false, description = "Invalid KeepAlive packets.")
public class BadPacketsT extends AbstractCheck {
    private long lastId = -1;
    private static String[] encodedStrings;
    private static final String[] decodedStrings;
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0003';
        int offset = -1;
        setEncodedStrings(new String[5]);
        // each part is prefixed by its length and xor-masked per character
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 111;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (85 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(offset);
        }
        decodedStrings = decoded;
    }

    public BadPacketsT(PlayerData data) {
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
            long e = new WrappedPacketInKeepAlive(packet.getRawPacket(new Object[0])).getId(new Object[]{idKey});
            if (key >= 0 && e == this.lastId) fail(new Object[]{decodedStrings[0] + e + decodedStrings[1] + this.lastId, failKey});
            this.lastId = e;
        }
    }

    public static void setEncodedStrings(String[] encodedStrings) {
        BadPacketsT.encodedStrings = encodedStrings;
    }

    public static String[] getEncodedStrings() {
        return encodedStrings;
    }
}
