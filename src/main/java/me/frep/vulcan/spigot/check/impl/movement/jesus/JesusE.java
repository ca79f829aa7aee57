/*
 * Flags a player whose horizontal movement in a liquid, with a liquid block below them, is faster
 * than a base speed worked out for that player. Each position packet supplies one sample: the
 * position processor gives the horizontal delta, the liquid state and the block below. A list of
 * exemptions, which also covers movement boosts such as depth strider and dolphin's grace, can
 * veto the sample. Samples that are too fast raise the buffer, samples taken outside the liquid
 * zone lower it, and a failure is reported once the buffer passes maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.movement.jesus;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "Jesus", type = 'E', complexType = "Speed", experimental = true, description = "Moving too quickly on water.")
public class JesusE extends AbstractCheck {
    /**
     * Static holder for a string array, read and replaced only through getTokens and setTokens.
     */
    private static String[] tokens;
    private static final String debugPrefix;

    static {
        // A three-slot array is allocated only when no array is set yet, so an array that is
        // already present is kept.
        if (getTokens() == null) {
            setTokens(new String[3]);
        }
        // decodes the prefix of the failure info
        char[] chars = "".toCharArray();
        int index = 0;
        // A do-while runs its body before testing, so without this length guard an empty array
        // would throw on chars[0].
        if (chars.length > 0) do {
            int mask;
            // The mask repeats every seven characters and is combined as 7 ^ mask; index 10 gives
            // 10 % 7 = 3, so mask 122.
            switch (index % 7) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 122;
                    break;
                case 4:
                    mask = 3;
                    break;
                case 5:
                    mask = 68;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (7 ^ mask));
            index++;
        } while (index < chars.length);
        debugPrefix = new String(chars).intern();
    }

    public JesusE(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] o) {
        // The derived keys are each the incoming key XORed with a fixed constant and go to the
        // matching calls; the buffer, liquid and fail keys use the same constants as the vertical
        // check in this package.
        long key = (long) o[0];
        final Packet packet;
        long movementKey = key ^ 0x2a8d82cf3bbeL,
                bufferKey = key ^ 0x3f37240cecddL,
                speedKey = key ^ 0x42e0b120637eL,
                liquidKey = key ^ 0x85293dd1124L,
                failKey = key ^ 0x79cf5ff75a12L;
        packet = (Packet) o[1];
        // Only packets that carry a position are scored; all others leave the buffer unchanged.
        if (packet.isPosition(new Object[]{movementKey})) {
            final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            final boolean inLiquid = data.getPositionProcessor(new Object[0]).isInLiquid(new Object[]{liquidKey});
            // Unlike the vertical check, any liquid below qualifies, not only water, and a null
            // block below counts as no liquid.
            final boolean onLiquid = data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]) != null
                    && BlockUtil.isLiquid(data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]));
            // One applicable exemption is enough to skip the sample.
            final boolean anyActive = isExempt(new Object[]{new ExemptType[]{ExemptType.LILY_PAD,
                    ExemptType.STAIRS,
                    ExemptType.SLAB,
                    ExemptType.CAMPFIRE,
                    ExemptType.CARPET,
                    ExemptType.END_ROD,
                    ExemptType.FENCE,
                    ExemptType.BOAT,
                    ExemptType.VEHICLE,
                    ExemptType.CANCELLED_PLACE,
                    ExemptType.CHAIN,
                    ExemptType.SNOW,
                    ExemptType.SWIMMING,
                    ExemptType.BED,
                    ExemptType.TRAPDOOR,
                    ExemptType.BOAT,
                    ExemptType.FULLY_SUBMERGED,
                    ExemptType.BUBBLE_COLUMN,
                    ExemptType.VELOCITY,
                    ExemptType.FLIGHT,
                    ExemptType.DEPTH_STRIDER,
                    ExemptType.DOLPHINS_GRACE,
                    ExemptType.SWIMMING_ON_OLD_VERSION,
                    ExemptType.SPECTATOR,
                    ExemptType.GLIDING,
                    ExemptType.ELYTRA,
                    ExemptType.RIPTIDE,
                    ExemptType.NEAR_SOLID}});
            final Player player = data.getPlayer(new Object[0]);
            // The speed limit comes from PlayerUtil.getBaseSpeed for this player, with 0.16F
            // passed along as the last argument, and is worked out again on every packet.
            final double maxSpeed = PlayerUtil.getBaseSpeed(new Object[]{player, speedKey, 0.16F});
            
            
            // The buffer decays whenever the player is not both in a liquid and above one, or is
            // exempt.
            if (onLiquid && inLiquid && !anyActive) {
                // Inside the zone, a speed at or below maxSpeed neither raises nor lowers the
                // buffer.
                if(deltaXZ > maxSpeed) {
                    // Each qualifying fast move reports a failure while the buffer value returned
                    // after the increment stays above maxBuffer.
                    if(increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                        Object[] parts = new Object[2];
                        // The message is the prefix followed by the raw horizontal delta, so 0.31
                        // is appended as "0.31".
                        parts[0] = debugPrefix + deltaXZ;
                        parts[1] = failKey;
                        fail(parts);
                    }
                }
            } else decreaseBuffer(new Object[0]);
        }
    }

    /**
     * Replaces the shared array for every instance, because the field is static.
     */
    public static void setTokens(final String[] newTokens) {
        JesusE.tokens = newTokens;
    }

    public static String[] getTokens() {
        return JesusE.tokens;
    }
}
