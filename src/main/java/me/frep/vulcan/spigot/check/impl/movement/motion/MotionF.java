package me.frep.vulcan.spigot.check.impl.movement.motion;

import java.util.List;

import me.frep.vulcan.spigot.ServerUtil;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "Motion", type = 'F', complexType = "Angle", experimental = false, description = "Moving too quickly at wrong angle.")
public class MotionF extends AbstractCheck {
    private static final String[] messages;

    static {
        // Decodes the message parts in chunks, each char XORed with a rotating key
        final String[] decoded = new String[3];
        int index = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        char chunkLength = '\u0006';
        int offset = -1;
        outer:
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); messages = decoded; break; }
            offset++;
            final char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            final int charCount = chars.length;
            int position = 0;
            int limit = charCount;
            final char[] buffer = chars;
            int seed = 110;
            int state;
            if (charCount <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int currentSeed = seed;
                    char[] target = buffer;
                    int targetIndex = position;
                    while (true) {
                        final char current = target[targetIndex];
                        int key;
                        switch (position % 7) {
                            case 0:
                                key = 125;
                                break;
                            case 1:
                                key = 6;
                                break;
                            case 2:
                                key = 16;
                                break;
                            case 3:
                                key = 31;
                                break;
                            case 4:
                                key = 99;
                                break;
                            case 5:
                                key = 113;
                                break;
                            default:
                                key = 21;
                                break;
                        }
                        target[targetIndex] = (char) (current ^ (currentSeed ^ key));
                        position++;
                        if (seed != 0) {
                            break;
                        }
                        currentSeed = seed;
                        target = buffer;
                        targetIndex = seed;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= position) {
                    decoded[index++] = new String(buffer).intern();
                    if ((offset += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    messages = decoded;
                    break outer;
                }
                state = 0;
            }
        }
    }

    public MotionF(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] array) {
        final long key = (Long) array[0];
        final Packet packet = (Packet) array[1];
        // Keys handed on to the called methods
        final long positionKey = key ^ 0x2A8D82CF3BBEL;
        final long bufferKey = key ^ 0x3F37240CECDDL;
        final long speedKey = key ^ 0x42E0B120637EL;
        final long flagKey = key ^ 0x79CF5FF75A12L;
        if (packet.isPosition(new Object[]{positionKey})) {
            final float speed = data.getMovement(new Object[0]).getSpeed(new Object[0]);
            final double horizontalSpeed = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            final Player player = data.getPlayer(new Object[0]);
            double predictedSpeed = PlayerUtil.getBaseSpeed(new Object[]{player, speedKey, 0.32F});
            final float friction = data.getMovement(new Object[0]).getFriction(new Object[0]);
            final boolean nearIce = data.getPositionProcessor(new Object[0]).getSinceIceTicks(new Object[0]) < 40;
            final boolean nearSlime = data.getPositionProcessor(new Object[0]).getSinceSlimeTicks(new Object[0]) < 30;
            final boolean underBlock = data.getPositionProcessor(new Object[0]).getSinceBlockAboveTicks(new Object[0]) < 30;
            final boolean recentVelocity = data.getVelocityProcessor(new Object[0]).getTicksSinceVelocity(new Object[0]) < 45;
            final boolean nearTrapdoor = data.getPositionProcessor(new Object[0]).getSinceTrapdoorTicks(new Object[0]) < 30;
            if (nearSlime) {
                predictedSpeed += 0.1;
            }
            if (nearIce) {
                predictedSpeed += 0.25;
            }
            if (nearSlime && nearIce) {
                predictedSpeed += 0.3;
            }
            if (underBlock) {
                predictedSpeed += 0.1;
            }
            if (nearTrapdoor) {
                predictedSpeed += 0.3;
            }
            if (recentVelocity) {
                predictedSpeed += data.getVelocityProcessor(new Object[0]).getVelocityXZ(new Object[0]) + 0.15;
            }
            if (ServerUtil.isNewerVersion(new Object[0]) && Config.nearbyEntityLeniency
                    && data.getPositionProcessor(new Object[0]).getNearbyEntities(new Object[0]) != null) {
                final List<?> entities = data.getPositionProcessor(new Object[0]).getNearbyEntities(new Object[0]);
                if (!entities.isEmpty()) {
                    predictedSpeed += 0.05;
                }
            }
            final boolean invalid = horizontalSpeed > predictedSpeed && speed > 1.5 && friction < 30.0F;
            final ExemptType[] exemptReasons = {ExemptType.JOINED, ExemptType.ILLEGAL_BLOCK,
                    ExemptType.RIPTIDE, ExemptType.GLIDING, ExemptType.FLIGHT,
                    ExemptType.CREATIVE, ExemptType.RIPTIDE, ExemptType.VEHICLE,
                    ExemptType.FISHING_ROD, ExemptType.DOLPHINS_GRACE,
                    ExemptType.ENDER_PEARL, ExemptType.TELEPORT, ExemptType.RESPAWN,
                    ExemptType.WORLD_CHANGE, ExemptType.ELYTRA, ExemptType.ICE,
                    ExemptType.DEATH, ExemptType.SLEEPING, ExemptType.BOAT,
                    ExemptType.SPECTATOR, ExemptType.CHANGED_FARMLAND, ExemptType.SLIME,
                    ExemptType.CLIMBABLE, ExemptType.DEPTH_STRIDER, ExemptType.FROZEN,
                    ExemptType.BUBBLE_COLUMN, ExemptType.ANVIL,
                    ExemptType.ATTRIBUTE_MODIFIER};
            final boolean exempt = this.isExempt(new Object[]{exemptReasons});
            if (invalid && !exempt) {
                if (this.increaseBuffer(new Object[]{bufferKey}) > this.maxBuffer) {
                    this.fail(new Object[]{MotionF.messages[0] + horizontalSpeed + MotionF.messages[1] + predictedSpeed
                            + MotionF.messages[2] + speed, flagKey});
                }
                return;
            }
            decreaseBuffer(new Object[0]);
        }
    }
}
