package me.frep.vulcan.spigot.check.impl.movement.motion;

import java.util.List;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.CheckContext;
import me.frep.vulcan.spigot.ExemptReason;
import me.frep.vulcan.spigot.ExemptionData;
import me.frep.vulcan.spigot.MotionUtil;
import me.frep.vulcan.spigot.Settings;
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
        while (true) {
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

    public MotionF(final CheckContext moduleCheckContext) {
        super(moduleCheckContext);
    }

    @Override
    public void check(final Object[] array) {
        final long key = (Long) array[0];
        final ExemptionData exemptionData = (ExemptionData) array[1];
        // Keys handed on to the called methods
        final long exemptKey = key ^ 0x2A8D82CF3BBEL;
        final long distanceKey = key ^ 0x3F37240CECDDL;
        final long speedKey = key ^ 0x42E0B120637EL;
        final long flagKey = key ^ 0x79CF5FF75A12L;
        if (exemptionData.isExempt(new Object[]{exemptKey})) {
            final float speed = playerData.getMovement(new Object[0]).getSpeed(new Object[0]);
            final double horizontalSpeed = playerData.getPlayerInfo(new Object[0]).getHorizontalSpeed(new Object[0]);
            final Player player = playerData.getPlayer(new Object[0]);
            double predictedSpeed = MotionUtil.getPredictedSpeed(new Object[]{player, speedKey, 0.32F});
            final float friction = playerData.getMovement(new Object[0]).getFriction(new Object[0]);
            final boolean recentAir = playerData.getPlayerInfo(new Object[0]).getAirTicks(new Object[0]) < 40;
            final boolean recentGround = playerData.getPlayerInfo(new Object[0]).getGroundTicks(new Object[0]) < 30;
            final boolean recentLiquid = playerData.getPlayerInfo(new Object[0]).getLiquidTicks(new Object[0]) < 30;
            final boolean recentElytra = playerData.getElytraInfo(new Object[0]).getElytraTicks(new Object[0]) < 45;
            final boolean recentSneak = playerData.getPlayerInfo(new Object[0]).getSneakTicks(new Object[0]) < 30;
            if (recentGround) {
                predictedSpeed += 0.1;
            }
            if (recentAir) {
                predictedSpeed += 0.25;
            }
            if (recentGround && recentAir) {
                predictedSpeed += 0.3;
            }
            if (recentLiquid) {
                predictedSpeed += 0.1;
            }
            if (recentSneak) {
                predictedSpeed += 0.3;
            }
            if (recentElytra) {
                predictedSpeed += playerData.getElytraInfo(new Object[0]).getBonus(new Object[0]) + 0.15;
            }
            if (BlockUtil.isSolid(new Object[0]) && Settings.ENABLED
                    && playerData.getPlayerInfo(new Object[0]).getBlocks(new Object[0]) != null) {
                final List<?> blocks = playerData.getPlayerInfo(new Object[0]).getBlocks(new Object[0]);
                if (!blocks.isEmpty()) {
                    predictedSpeed += 0.05;
                }
            }
            final boolean invalid = horizontalSpeed > predictedSpeed && speed > 1.5 && friction < 30.0F;
            final ExemptReason[] exemptReasons = {ExemptReason.JOINED, ExemptReason.ILLEGAL_BLOCK,
                    ExemptReason.RIPTIDE, ExemptReason.GLIDING, ExemptReason.FLIGHT,
                    ExemptReason.CREATIVE, ExemptReason.RIPTIDE, ExemptReason.VEHICLE,
                    ExemptReason.FISHING_ROD, ExemptReason.DOLPHINS_GRACE,
                    ExemptReason.ENDER_PEARL, ExemptReason.TELEPORT, ExemptReason.RESPAWN,
                    ExemptReason.WORLD_CHANGE, ExemptReason.ELYTRA, ExemptReason.ICE,
                    ExemptReason.DEATH, ExemptReason.SLEEPING, ExemptReason.BOAT,
                    ExemptReason.SPECTATOR, ExemptReason.CHANGED_FARMLAND, ExemptReason.SLIME,
                    ExemptReason.CLIMBABLE, ExemptReason.DEPTH_STRIDER, ExemptReason.FROZEN,
                    ExemptReason.BUBBLE_COLUMN, ExemptReason.ANVIL,
                    ExemptReason.ATTRIBUTE_MODIFIER};
            final boolean exempt = this.isExempt(new Object[]{exemptReasons});
            if (invalid && !exempt) {
                if (this.getDistance(new Object[]{distanceKey}) > this.threshold) {
                    this.flag(new Object[]{MotionF.messages[0] + horizontalSpeed + MotionF.messages[1] + predictedSpeed
                            + MotionF.messages[2] + speed, flagKey});
                }
                return;
            }
            punish(new Object[0]);
        }
    }
}
