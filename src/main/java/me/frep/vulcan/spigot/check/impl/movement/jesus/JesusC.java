/*
 * Flags a player whose position updates show almost no vertical movement while in liquid with no
 * solid block underneath. Only position packets are handled. The vertical delta, liquid state,
 * block below and exemptions are read from the player's position processor. They then pass through
 * a chain of stages, each of which either exits, often lowering the buffer, or sets the next
 * state. A sample that passes every stage raises the buffer, and a report carrying the delta is
 * sent only once the buffer exceeds maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.movement.jesus;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Jesus",
        type = 'C',
        complexType = "Y Motion",
        experimental = true,
        description = "Invalid Y-Change in water."
)
public class JesusC extends AbstractCheck {

    public JesusC(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] v) {
        long key = (long) v[0];
        Packet packet = (Packet) v[1];

        // Each derived key goes to exactly one call: the position test, the buffer increase, the
        // liquid query and the report.
        long positionKey = key ^ 0x2a8d82cf3bbeL;
        long bufferKey = key ^ 0x3f37240cecddL;
        long liquidKey = key ^ 0x85293dd1124L;
        long failKey = key ^ 0x79cf5ff75a12L;

        // The token array from JesusE, together with the sign of key, decides which stages run;
        // when it is null, every stage guarded by flow is skipped.
        String[] flow = JesusE.getTokens();

        if (packet.isPosition(new Object[]{positionKey})) {

            final double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);

            final boolean inLiquid = data.getPositionProcessor(new Object[0]).isInLiquid(new Object[]{liquidKey});
            // On the main path the block below is null-checked before isSolid is called; on the
            // other path isSolid is called on it directly.
            final boolean inSolid = key > 0L && flow != null
                    ? data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]) != null
                            && data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]).isSolid()
                    : data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]).isSolid();

            // These conditions are passed to isExempt, and an exempt sample ends the chain at the
            // second stage with a buffer decrease.
            final ExemptType[] exemptTypes = {
                    ExemptType.LILY_PAD, ExemptType.STAIRS, ExemptType.SLAB, ExemptType.CAMPFIRE,
                    ExemptType.CARPET, ExemptType.END_ROD, ExemptType.FENCE, ExemptType.BOAT,
                    ExemptType.VEHICLE, ExemptType.CANCELLED_PLACE, ExemptType.CHAIN, ExemptType.SNOW,
                    ExemptType.SWIMMING, ExemptType.BED, ExemptType.TRAPDOOR, ExemptType.BOAT,
                    ExemptType.FULLY_SUBMERGED, ExemptType.VELOCITY,
                    ExemptType.FLIGHT, ExemptType.BUBBLE_COLUMN,
                    ExemptType.SWIMMING_ON_OLD_VERSION, ExemptType.SOUL_SAND,
                    ExemptType.FARMLAND, ExemptType.SPECTATOR, ExemptType.GLIDING,
                    ExemptType.ELYTRA, ExemptType.RIPTIDE, ExemptType.NEAR_SOLID
            };
            final boolean exempt = isExempt(new Object[]{exemptTypes});

            // Each stage replaces the value tested by the next one
            int state = inLiquid ? 1 : 0;
            // Leaving liquid lowers the buffer, so earlier suspicion fades once the player is out
            // of the liquid.
            if (key > 0L && flow != null) {
                if (state == 0) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                state = exempt ? 1 : 0;
            }
            if (key > 0L && flow != null) {
                if (state != 0) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                state = inSolid ? 1 : 0;
            }
            // A solid block underneath explains a flat Y motion, so the sample lowers the buffer
            // and stops here.
            if (key >= 0L && flow != null) {
                if (state != 0) {
                    decreaseBuffer(new Object[0]);
                    return;
                }
                double abs = Math.abs(deltaY);
                // Example: a deltaY of 0.0004 gives abs below 0.001 and state -1, which continues;
                // -0.002 gives abs 0.002, state 1, and the next stage returns.
                state = abs < 0.001 ? -1 : abs == 0.001 ? 0 : 1;
            }
            if (flow != null) {
                // Vertical movement of 0.001 or more returns without touching the buffer.
                if (state >= 0) {
                    return;
                }
                if (key <= 0L) {
                    fail(flow);
                    return;
                }
                double buffer = increaseBuffer(new Object[]{bufferKey});
                // The three-way compare lets only a buffer strictly greater than maxBuffer reach
                // the report; a buffer equal to it gives 0 and returns.
                state = buffer > maxBuffer ? 1 : buffer == maxBuffer ? 0 : -1;
            }
            if (state <= 0) {
                return;
            }
            // The report text joins the static prefix with the raw deltaY value.
            fail(new Object[]{debugPrefix + deltaY, failKey});
            if (key >= 0L && flow == null) {
                decreaseBuffer(new Object[0]);
            }
        }
    }

    /**
     * Assigned once by the static block below and shared by every instance.
     */
    private static final String debugPrefix;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // Each char is XORed with 86 combined with one of seven masks, chosen by index mod 7; the
        // length check keeps the do-while from indexing an empty array.
        if (chars.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 67;
                    break;
                case 4:
                    mask = 93;
                    break;
                case 5:
                    mask = 47;
                    break;
                default:
                    mask = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (86 ^ mask));
            index++;
        } while (index < chars.length);
        debugPrefix = new String(chars).intern();
    }

}
