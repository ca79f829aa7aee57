package me.frep.vulcan.spigot.check.impl.movement.speed;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.ServerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "Speed", type = 'C', complexType = "Air", description = "Moving too quickly in the air.")
public
class SpeedC extends AbstractCheck {

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        Packet packet = (Packet) args[1];
        long positionKey = (key ^ 0x2a8d82cf3bbeL);
        long bufferKey = (key ^ 0x3f37240cecddL);
        long speedKey = (key ^ 0xad26435947fL);
        long failKey = (key ^ 0x79cf5ff75a12L);
        if (!packet.isPosition( new Object[] { positionKey } )) return;
        if (this.shouldSkip( new Object[ 0 ] )) return;
        double deltaXZ = this.data.getPositionProcessor( new Object[ 0 ] ).getDeltaXZ( new Object[ 0 ] );
        double deltaY = this.data.getPositionProcessor( new Object[ 0 ] ).getDeltaY( new Object[ 0 ] );
        int airTicks = this.data.getPositionProcessor( new Object[ 0 ] ).getAirTicks( new Object[ 0 ] );
        boolean nearIce = this.data.getPositionProcessor( new Object[ 0 ] ).getSinceIceTicks( new Object[ 0 ] ) < 40;
        boolean nearSlime = this.data.getPositionProcessor( new Object[ 0 ] ).getSinceSlimeTicks( new Object[ 0 ] ) < 30;
        boolean underBlock = this.data.getPositionProcessor( new Object[ 0 ] ).getSinceBlockAboveTicks( new Object[ 0 ] ) < 30;
        boolean recentVelocity = this.data.getVelocityProcessor( new Object[ 0 ] ).getTicksSinceVelocity( new Object[ 0 ] ) < 45;
        boolean nearTrapdoor = this.data.getPositionProcessor( new Object[ 0 ] ).getSinceTrapdoorTicks( new Object[ 0 ] ) < 30;
        Player player = this.data.getPlayer( new Object[ 0 ] );
        double maxSpeed = PlayerUtil.getBaseSpeed( new Object[] { player, speedKey } );
        // Leniency for environmental factors that allow faster air movement
        if (nearSlime) {
            maxSpeed += 0.1;
        }
        if (this.isExempt( new Object[] { ExemptType.CANCELLED_PLACE } )) {
            maxSpeed += 0.1;
        }
        if (this.data.getPositionProcessor( new Object[ 0 ] ).getSinceStairTicks( new Object[ 0 ] ) < 15) {
            maxSpeed += 0.6;
        }
        if (airTicks == 2
                && this.data.getPositionProcessor( new Object[ 0 ] ).getSinceSlimeTicks( new Object[ 0 ] ) < 50
                && deltaY == -0.07840000152587834) {
            maxSpeed += 0.165;
        }
        if (nearIce) {
            maxSpeed += 0.25;
        }
        if (nearSlime && nearIce) {
            maxSpeed += 0.3;
        }
        if (underBlock) {
            maxSpeed += 0.1;
        }
        if (nearTrapdoor) {
            maxSpeed += 0.3;
        }
        if (recentVelocity) {
            maxSpeed += this.data.getVelocityProcessor( new Object[ 0 ] ).getVelocityXZ( new Object[ 0 ] ) + 0.15;
        }
        if (this.data.getPositionProcessor( new Object[ 0 ] ).getSinceLiquidTicks( new Object[ 0 ] ) < 20) {
            maxSpeed += 0.125;
        }
        if (this.getTicks( new Object[ 0 ] ) - this.data.getActionProcessor( new Object[ 0 ] ).getLastActionTick( new Object[ 0 ] ) < 40) {
            maxSpeed += 0.2;
        }
        if (ServerUtil.isNewerVersion( new Object[ 0 ] ) && Config.nearbyEntityLeniency
                && this.data.getPositionProcessor( new Object[ 0 ] ).getNearbyEntities( new Object[ 0 ] ) != null
                && !this.data.getPositionProcessor( new Object[ 0 ] ).getNearbyEntities( new Object[ 0 ] ).isEmpty()) {
            maxSpeed += 0.05;
        }
        boolean exempt = this.isExempt( new Object[] { new ExemptType[] { ExemptType.JOINED, ExemptType.ILLEGAL_BLOCK,
                ExemptType.RIPTIDE, ExemptType.GLIDING, ExemptType.FLIGHT, ExemptType.CREATIVE
                , ExemptType.RIPTIDE, ExemptType.VEHICLE, ExemptType.FISHING_ROD,
                ExemptType.DOLPHINS_GRACE, ExemptType.ENDER_PEARL, ExemptType.TELEPORT, ExemptType.RESPAWN,
                ExemptType.WORLD_CHANGE, ExemptType.ELYTRA, ExemptType.FROZEN, ExemptType.DEATH, ExemptType.SLEEPING,
                ExemptType.BOAT, ExemptType.SPECTATOR, ExemptType.CHANGED_FARMLAND, ExemptType.SPEED_RAN_OUT,
                ExemptType.ATTRIBUTE_MODIFIER, ExemptType.VIAVERSION_SNOW,
                ExemptType.VIAVERSION_STAIR, ExemptType.ANVIL } } );
        double difference = deltaXZ - maxSpeed;
        boolean invalid = airTicks > 1 && deltaXZ > maxSpeed;
        if (invalid && !exempt) {
            if (this.increaseBuffer( new Object[] { bufferKey } ) > this.maxBuffer
                    || difference > 0.5 && difference < 12.0) {
                String info = decodedStrings[0] + deltaXZ + decodedStrings[1] + maxSpeed + decodedStrings[4] + difference
                        + decodedStrings[3] + airTicks + decodedStrings[2] + deltaY;
                this.fail( new Object[] { info, failKey } );
            }
            return;
        }
        this.decreaseBuffer( new Object[ 0 ] );
    }
    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }

    public static int getValue() {
        if (getState() == 0) {
            return 18;
        }
        return 0;
    }

    private static RuntimeException rethrow(RuntimeException exception) {
        return exception;
    }


    public SpeedC(PlayerData data) {
        super(data);
    }

    private static int state;
    private static final String[] decodedStrings;
    static {
        // Decodes the message fragments, read in two sections of length-prefixed parts
        String[] strings = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0006';
        int position = -1;
        setState(0);
        int key = 84;
        boolean lastSection = false;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
            position++;
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 76;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (lastSection) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            partLength = '\u0007';
            position = -1;
            key = 115;
            lastSection = true;
        }
        decodedStrings = strings;
    }
}
