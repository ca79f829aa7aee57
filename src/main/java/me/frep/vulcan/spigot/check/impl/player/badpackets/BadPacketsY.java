package me.frep.vulcan.spigot.check.impl.player.badpackets;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'Y', complexType = "Invalid Position", description = "")
public class BadPacketsY
extends AbstractCheck {

    private static int[] cache;
    private static final String[] labels;

    public BadPacketsY(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object ... args) {
        long key = (Long)args[0];
        Packet packet = (Packet)args[1];
        long positionKey = key ^ 0x2A8D82CF3BBEL;
        long failKey = key ^ 0x79CF5FF75A12L;
        int[] sharedCache = BadPacketsU.getTable();
        if (packet.isPosition(new Object[]{positionKey})) {
            double x = data.getPositionProcessor(new Object[0]).getX(new Object[0]);
            double y = data.getPositionProcessor(new Object[0]).getY(new Object[0]);
            double z = data.getPositionProcessor(new Object[0]).getZ(new Object[0]);
            boolean invalid = Double.isNaN(x);
            if (sharedCache == null) {
                invalid = invalid || (key > 0L && Double.isNaN(y)) || Double.isNaN(z);
            }
            if (!invalid) {
                return;
            }
            String info = labels[1] + x + labels[2] + y + labels[0] + z;
            this.fail(new Object[]{info, failKey});
        }
    }

    public static void setCache(int[] cacheArray) {
        BadPacketsY.cache = cacheArray;
    }

    public static int[] getCache() {
        return cache;
    }

    static {
        String[] decrypted = new String[3];
        int[] initialCache = new int[4];
        int index = 0;
        BadPacketsY.setCache(initialCache);
        String encrypted = "";
        int length = encrypted.length();
        char segmentLength = '\u0003';
        int offset = -1;
        // decodes the label table; every segment is preceded by its length
        block0 : while (true) { if (encrypted.isEmpty()) { java.util.Arrays.fill(decrypted, ""); break; }
            ++offset;
            char[] chars = encrypted.substring(offset, offset + segmentLength).toCharArray();
            int position = 0;
            boolean decryptNext = chars.length <= 1;
            while (true) {
                if (decryptNext) {
                    int mask = 51;
                    int rotating = switch (position % 7) {
                        case 0 -> 116;
                        case 1 -> 63;
                        case 2 -> 34;
                        case 3 -> 17;
                        case 4 -> 17;
                        case 5 -> 16;
                        default -> 37;
                    };
                    chars[position] = (char) (chars[position] ^ (mask ^ rotating));
                    ++position;
                    decryptNext = false;
                    continue;
                }
                if (chars.length <= position) {
                    decrypted[index++] = new String(chars).intern();
                    if ((offset += segmentLength) < length) {
                        segmentLength = encrypted.charAt(offset);
                        continue block0;
                    }
                    break block0;
                }
                decryptNext = true;
            }
        }
        labels = decrypted;
    }
}
