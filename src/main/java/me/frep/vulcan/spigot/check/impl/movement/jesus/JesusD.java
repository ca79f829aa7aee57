/*
 * Flags a player who keeps moving upward while in a liquid with a water block below them. Each
 * position packet feeds one sample: the position processor supplies the vertical delta, the liquid
 * state and the block below, and a list of exemptions can veto the sample. Suspicious samples
 * raise a per-check buffer, any sample outside the water zone lowers it, and a failure is reported
 * once the buffer passes maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.movement.jesus;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Jesus", type = 'D', complexType = "Jump", experimental = true, description = "Jumping on/in water.")
public class JesusD extends AbstractCheck {
    /**
     * Built once in the static block and prepended to the measured vertical delta in every failure
     * message.
     */
    private static final String debugPrefix;

    static {
        // decodes the prefix of the failure info
        char[] chars = "".toCharArray();
        int index = 0;
        // The length guard is needed because a do-while runs its body once before testing, so an
        // empty array would otherwise throw on chars[0].
        if (chars.length > 0) do {
            int mask;
            // The mask repeats every seven characters, and each character is XORed with 18 ^ mask;
            // index 8 gives 8 % 7 = 1, so mask 106.
            switch (index % 7) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 80;
                    break;
                case 4:
                    mask = 81;
                    break;
                case 5:
                    mask = 7;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (18 ^ mask));
            index++;
        } while (index < chars.length);
        // intern() returns the pooled instance, so every use of the prefix shares one String.
        debugPrefix = new String(chars).intern();
    }

    public JesusD(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] o) {
        // o[0] carries a long key and o[1] the packet; each derived key is that key XORed with a
        // fixed constant and is handed to the one call that takes it.
        long key = (long) o[0];
        final Packet packet;
        long movementKey = key ^ 0x2a8d82cf3bbeL,
                bufferKey = key ^ 0x3f37240cecddL,
                liquidKey = key ^ 0x85293dd1124L,
                failKey = key ^ 0x79cf5ff75a12L;
        packet = (Packet) o[1];
        
        // Packets without a position are ignored entirely and leave the buffer as it is.
        if (packet.isPosition(new Object[]{movementKey})) {
            final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
            final boolean inLiquid = data.getPositionProcessor(new Object[0]).isInLiquid(new Object[]{liquidKey});
            // A null block below counts as not over water, so isWater never receives null.
            final boolean onWater = data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]) != null
                    && BlockUtil.isWater(data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]));
            // One exempt condition is enough to skip the sample.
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
                    ExemptType.VELOCITY,
                    ExemptType.FLIGHT,
                    ExemptType.BUBBLE_COLUMN,
                    ExemptType.SWIMMING_ON_OLD_VERSION,
                    ExemptType.SPECTATOR,
                    ExemptType.GLIDING,
                    ExemptType.ELYTRA,
                    ExemptType.RIPTIDE,
                    ExemptType.NEAR_SOLID,
                    ExemptType.SLIME,
                    ExemptType.HONEY}});
            
            
            // All three conditions must hold together; any other sample decays the buffer.
            if (inLiquid && onWater && !anyActive) {
                // Inside the water zone, a deltaY of 0.0 or less (such as sinking at -0.08)
                // neither raises nor lowers the buffer.
                if(deltaY > 0.0) {
                    // The comparison uses the buffer value returned after the increment, so a
                    // failure is reported on each qualifying upward move while that value stays
                    // above maxBuffer.
                    if(increaseBuffer(new Object[]{bufferKey}) > maxBuffer){
                        Object[] parts = new Object[2];
                        // The message is the prefix followed by the raw delta, so a delta of 0.42
                        // is appended as "0.42".
                        parts[0] = debugPrefix + deltaY;
                        parts[1] = failKey;
                        fail(parts);
                    }
                }
            } else decreaseBuffer(new Object[0]);
        }
    }
}
