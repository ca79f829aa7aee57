package me.frep.vulcan.spigot.check.impl.movement.boatfly;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Boat;

@CheckInfo(name = "Boat Fly", type = 'A', complexType = "Horizontal", experimental = false, description = "Moving too quickly in a boat.")
public class BoatFlyA extends AbstractCheck {

    public BoatFlyA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] params) {

        final long key = (long) params[0];
        final Packet packet = (Packet) params[1];

        if (!packet.isVehicleMove(new Object[]{key ^ 0x6829269ddbfaL}))
            return;

        final int vehicleTicks = data.getPositionProcessor(new Object[0]).getVehicleTicks(new Object[0]);
        final boolean inBoat = data.getPlayer(new Object[0]).getVehicle() instanceof Boat;

        if (vehicleTicks > 50 && inBoat) {

            final double distance = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
            final int slimeTicks = data.getPositionProcessor(new Object[0]).getSinceSlimeTicks(new Object[0]);
            final int buildTicks = data.getPositionProcessor(new Object[0]).getBuildTicks(new Object[0]);
            final int iceTicks = data.getPositionProcessor(new Object[0]).getSinceIceTicks(new Object[0]);
            final boolean hasIceNearby = data.getPositionProcessor(new Object[0]).isNearIce(new Object[]{key ^ 0x3aeda8cddc4cL});

            if (distance > 3.0 && slimeTicks < 150)
                fail(new Object[]{strings[1] + distance, key ^ 0x79cf5ff75a12L});
            if (slimeTicks < 150 || buildTicks < 40 || distance < 0.01 || deltaY < 0.0 || hasIceNearby || iceTicks < 60)
                return;
            if (distance > Config.maxBoatSpeed) {

                double buffer = increaseBuffer(new Object[]{key ^ 0x3f37240cecddL});

                if (buffer > maxBuffer)
                    fail(new Object[]{strings[2] + distance + strings[0] + vehicleTicks, key ^ 0x79cf5ff75a12L});
            } else {
                decreaseBuffer(new Object[0]);
            }
        }
    }

    private static final String[] strings;

    // Decodes the check's message strings at class load.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int offset = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (98 ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
