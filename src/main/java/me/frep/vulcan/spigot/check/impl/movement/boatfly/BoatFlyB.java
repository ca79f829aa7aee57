package me.frep.vulcan.spigot.check.impl.movement.boatfly;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Boat;

@CheckInfo(name = "Boat Fly", type = 'B', complexType = "Vertical", experimental = false, description = "Moving upwards in a boat.")
public class BoatFlyB extends AbstractCheck {
    public BoatFlyB(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object... variable) {
        final long key = (long) variable[0];
        final Packet packet = (Packet) variable[1];
        final long vehicleMoveKey = key ^ 0x6829269DDBFAL;
        final long bufferKey = key ^ 0x3F37240CECDDL;
        final long iceKey = key ^ 0x3AEDA8CDDC4CL;
        final long failKey = key ^ 0x79CF5FF75A12L;
        final int state = checkState();

        int vehicleTicks = packet.isVehicleMove(new Object[]{vehicleMoveKey}) ? 1 : 0;
        if (state != 0) {
            if (vehicleTicks == 0) {
                return;
            }
            vehicleTicks = data.getPositionProcessor(new Object[0]).getVehicleTicks(new Object[0]);
        }
        final boolean inBoat = data.getPlayer(new Object[0]).getVehicle() instanceof Boat;

        // Only continue once the player has been in the vehicle long enough and sits in a boat
        int proceed = vehicleTicks;
        if (key <= 0L || state != 0) {
            if (vehicleTicks <= (key > 0L ? 50 : state)) {
                return;
            }
            proceed = inBoat ? 1 : 0;
        }
        if (proceed == 0) {
            return;
        }

        final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final int airTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        final int jumpTicks = data.getPositionProcessor(new Object[0]).getJumpTicks(new Object[0]);
        final int nearIce = data.getPositionProcessor(new Object[0]).isNearIce(new Object[]{iceKey}) ? 1 : 0;

        int value = airTicks;
        if (key >= 0L && state != 0) {
            if (value < 100) {
                return;
            }
            value = deltaY > 0.0 ? 1 : deltaY == 0.0 ? 0 : -1;
        }
        if (key > 0L && state != 0) {
            if (value == 0) {
                return;
            }
            value = nearIce;
        }
        if (key >= 0L && state != 0) {
            if (value != 0) {
                return;
            }
            value = deltaY > 0.44999998807907104 ? 1 : deltaY == 0.44999998807907104 ? 0 : -1;
        }
        if (key > 0L && state != 0) {
            if (value == 0) {
                return;
            }
            value = jumpTicks;
        }
        if (key > 0L && state != 0) {
            if (value < 80) {
                return;
            }
            value = deltaY > 0.01 ? 1 : deltaY == 0.01 ? 0 : -1;
        }

        if (state != 0) {
            if (value <= 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            if (key > 0L) {
                final double buffer = this.increaseBuffer(new Object[]{bufferKey});
                value = buffer > maxBuffer ? 1 : buffer == maxBuffer ? 0 : -1;
                if (value <= 0) {
                    return;
                }
            }
        } else if (value <= 0) {
            return;
        }

        this.fail(new Object[]{BoatFlyB.strings[0] + deltaY + BoatFlyB.strings[1] + vehicleTicks, failKey});
        if (key < 0L || state != 0) {
            return;
        }
        this.decreaseBuffer(new Object[0]);
    }

    public static void setState(final int state) {
        BoatFlyB.state = state;
    }

    public static int getState() {
        return BoatFlyB.state;
    }

    public static int checkState() {
        final int state = getState();
        if (state == 0) {
            return 63;
        }
        return 0;
    }

    private static int state;
    private static final String[] strings;

    static {
        // Decodes the message strings; every chunk after the first is preceded by its length
        final String[] decoded = new String[2];
        int index = 0;
        final String encoded = "";
        final int length = "".length();
        setState(0);
        char chunkLength = '\u0007';
        int position = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 123;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (71 ^ mask));
                j++;
            } while (j < chars.length);
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) >= length) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        strings = decoded;
    }
}
