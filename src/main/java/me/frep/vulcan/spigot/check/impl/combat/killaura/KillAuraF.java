package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Kill Aura",
        type = 'F',
        complexType = "Switch",
        experimental = false,
        description = "Switching targets too quickly."
)
public class KillAuraF extends AbstractCheck {
    private int lastTargetId;
    private int switches;
    private int hits;
    private long lastSwitchTime;
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0007';
        int offset = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            // each char is XORed with 92 and a repeating 7-entry key
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 5;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (92 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // the char after each chunk holds the length of the next one
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    public KillAuraF(PlayerData playerData) {
        super(playerData);
        this.lastSwitchTime = -1;
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        Packet packet = (Packet) args[1];
        // per-call keys derived from the caller's key
        long armAnimationKey = key ^ 0x6e4b4f696f4eL;
        long bufferKey = key ^ 0x3f37240cecddL;
        long useEntityKey = key ^ 0x54d7eb4ad54L;
        long flyingKey = key ^ 0x23ae6c2d3ca1L;
        int flyingKeyHigh = (int) (flyingKey >>> 48);
        long flyingKeyLow = flyingKey << 16 >>> 16;
        long actionKey = key ^ 0xb584f77e643L;
        long failKey = key ^ 0x79cf5ff75a12L;
        long entityIdKey = key ^ 0x5b7481a4a626L;
        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            WrappedPacketInUseEntity wrappedPacketInUseEntity = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            if (wrappedPacketInUseEntity.getAction(new Object[]{actionKey}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                return;
            }
            int targetId = wrappedPacketInUseEntity.getEntityId(new Object[]{entityIdKey});
            if (targetId != lastTargetId) {
                lastSwitchTime = getCurrentTime(new Object[0]);
                switches++;
            }
            lastTargetId = wrappedPacketInUseEntity.getEntityId(new Object[]{entityIdKey});
            return;
        }
        if (packet.isArmAnimation(new Object[]{armAnimationKey})) {
            hits++;
            return;
        }
        if (!packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow})) {
            return;
        }
        if (getDelayTicks(new Object[0]) >= 2) {
            return;
        }
        if (hits <= 0) {
            return;
        }
        double ratio = (double) switches / hits * 100.0d;
        double deltaYaw = data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
        long delay = getCurrentTime(new Object[0]) - lastSwitchTime;
        if (switches > 20 && ratio > 85.0d && delay < 5L && deltaYaw > 15.0d) {
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                String str = strings[1] + ratio + strings[0] + delay;
                fail(new Object[]{str, failKey});
            }
        } else {
            decreaseBuffer(new Object[0]);
        }
        if (switches > 40 || hits > 40) {
            hits = 0;
            switches = 0;
        }
    }
}
