/*
 * Measures the horizontal distance between a right-click block placement and the player's tracked
 * position, and flags placements beyond Config.maxPlaceDistance. handle unpacks a long key and a
 * Packet, derives per-call keys by XOR, reads the placed block's X and Z through
 * WrappedPacketInBlockPlace and compares them with the position processor using MathUtil.hypot.
 * The array from InteractE.getFlowState and the sign of the key pick the branch that runs. On the
 * buffered path a failure needs increaseBuffer to exceed maxBuffer, and placements that are not
 * flagged call decreaseBuffer.
 */
package me.frep.vulcan.spigot.check.impl.player.interact;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockplace.WrappedPacketInBlockPlace;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Interact", type = 'A', complexType = "Place Distance", experimental = false, description = "Placed block from too far.")
public class InteractA extends AbstractCheck {

    /**
     * Shared through setFlowState and getFlowState; the static initializer creates a five-element
     * array only when none is set yet.
     */
    private static int[] flowState;
    private static final String messagePrefix;

    static {
        if (getFlowState() == null) {
            setFlowState(new int[5]);
        }
        // decodes the message prefix in place
        final char[] chars = "".toCharArray();
        int index = 0;
        // The do-while is guarded so an empty array never reaches chars[0].
        if (chars.length > 0) do {
            final int mask;
            // The mask cycles through seven values by index modulo 7, and each char is XORed with
            // 12 XOR that mask.
            switch (index % 7) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 23;
                    break;
                case 3:
                    mask = 115;
                    break;
                case 4:
                    mask = 54;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (12 ^ mask));
            index++;
        } while (index < chars.length);
        // The interned result is put before the distance in every fail message this class sends.
        messagePrefix = new String(chars).intern();
    }

    public InteractA(final PlayerData check) {
        super(check);
    }

    @Override
    public void handle(Object[] args) {
        // args[0] must be a boxed Long and args[1] a Packet, or these casts throw
        // ClassCastException.
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        // Each derived key is the caller's key XOR a fixed constant, passed to the matching
        // accessor.
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long placeKey = key ^ 0x4e1a0fa96d14L;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final long blockXKey = key ^ 0x4f169dcd4326L;
        final long blockZKey = key ^ 0x28743b9a8779L;

        // branch flags shared with InteractE; several paths below also depend on the sign of the key
        final String[] flowFlags = InteractE.getFlowState();

        if (packet.isRightClick(new Object[]{placeKey})) {
            WrappedPacketInBlockPlace place = new WrappedPacketInBlockPlace(packet.getRawPacket(new Object[0]));

            int blockX = place.getX(new Object[]{blockXKey});

            if (flowFlags == null) {
                // -1 on both axes means the packet carries no block position
                if (blockX == -1 && place.getZ(new Object[]{blockZKey}) == -1) {
                    return;
                }
                blockX = place.getX(new Object[]{blockXKey});
            }

            // Only X and Z are compared, so height is ignored; a block at X 10, Z 4 with the
            // player at 7, 0 gives hypot(3, 4) = 5.
            double deltaX = blockX - data.getPositionProcessor(new Object[0]).getX(new Object[0]);
            double deltaZ = place.getZ(new Object[]{blockZKey}) - data.getPositionProcessor(new Object[0]).getZ(new Object[0]);
            final double distance = MathUtil.hypot(new Object[]{deltaX, deltaZ});

            final ExemptType[] exemptTypes = {
                    ExemptType.TELEPORT,
                    ExemptType.WORLD_CHANGE,
                    ExemptType.RESPAWN,
                    ExemptType.DEATH,
                    ExemptType.VEHICLE,
                    ExemptType.CREATIVE,
                    ExemptType.TPS,
                    ExemptType.FAST,
                    ExemptType.LAG_SPIKE,
                    ExemptType.ATTRIBUTE_MODIFIER,
            };

            // Exemption is worked out before branching, but only the non-negative-key path reads
            // it.
            boolean exempt = isExempt(new Object[]{exemptTypes});

            // With InteractE's flags set, any distance over the limit fails at once, with no
            // buffering and no exemption check; the later decreaseBuffer runs only for a
            // non-negative key.
            if (flowFlags != null) {
                if (distance > Config.maxPlaceDistance) {
                    fail(new Object[] {
                            messagePrefix + distance,
                            failKey,
                    });
                    if (key >= 0L) {
                        decreaseBuffer(new Object[0]);
                    }
                }
                return;
            }

            // A negative key fails only on exact equality with the limit and passes the flags
            // array to fail; every other distance falls through to decreaseBuffer.
            if (key < 0L) {
                if (distance == Config.maxPlaceDistance) {
                    fail(flowFlags);
                    return;
                }
            } else if (distance > Config.maxPlaceDistance && distance < 10.0 && !exempt) {
                if (key == 0L) {
                    fail(flowFlags);
                    return;
                }
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    fail(new Object[] {
                            messagePrefix + distance,
                            failKey,
                    });
                }
                return;
            }

            // Reached by exempt placements, in-range ones and those at or beyond 10.0.
            this.decreaseBuffer(new Object[0]);
        }
    }

    public static void setFlowState(int[] flowState) {
        InteractA.flowState = flowState;
    }

    public static int[] getFlowState() {
        return flowState;
    }
}
