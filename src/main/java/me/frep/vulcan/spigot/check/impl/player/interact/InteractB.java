/*
 * Measures the horizontal distance between a block-dig packet's block and the player's tracked
 * position, and flags digs beyond Config.maxDigDistance made while the player barely moves. handle
 * drops non-dig packets, maps item-only dig types to non-zero codes, reads X and Z through
 * WrappedPacketInBlockDig and compares them with the position processor using MathUtil.hypot. As
 * in the placement check, InteractE's flags and the key's sign choose the branch. The buffered
 * path also requires no exemption and a deltaXZ below 0.5, and digs it does not flag call
 * decreaseBuffer.
 */
package me.frep.vulcan.spigot.check.impl.player.interact;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Interact", type = 'B', complexType = "Dig Distance", description = "Dug block from too far.")
public class InteractB extends AbstractCheck {

    /**
     * The static initializer replaces this with a three-element array only when one is already
     * set.
     */
    private static int[] flowState;
    private static final String messagePrefix;

    static {
        if (getFlowState() != null) {
            setFlowState(new int[3]);
        }
        // decodes the message prefix in place
        final char[] chars = "".toCharArray();
        int index = 0;
        // Guarded so that an empty array never reaches chars[0].
        if (chars.length > 0) do {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 71;
                    break;
                case 4:
                    mask = 60;
                    break;
                case 5:
                    mask = 13;
                    break;
                default:
                    mask = 33;
                    break;
            }
            // Each char is XORed with 22 XOR the mask, which cycles through seven values by index
            // modulo 7.
            chars[index] = (char) (chars[index] ^ (22 ^ mask));
            index++;
        } while (index < chars.length);
        messagePrefix = new String(chars).intern();
    }

    public InteractB(final PlayerData check) {
        super(check);
    }

    @Override
    public void handle(Object[] args) {
        // args[0] must be a boxed Long and args[1] a Packet, or these casts throw
        // ClassCastException.
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long digTypeKey = key ^ 0x65f3e5915089L;
        final long blockXKey = key ^ 0x69b442ec7138L;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final long digKey = key ^ 0x577fa7edabafL;
        final long blockZKey = key ^ 0x48cbd9a6797fL;

        // branch flags shared with InteractE; several paths below also depend on the sign of the key
        final String[] flowFlags = InteractE.getFlowState();

        // Non-dig packets return before any wrapper or position work is done.
        if (!packet.isBlockDig(new Object[]{digKey})) {
            return;
        }

        WrappedPacketInBlockDig dig = new WrappedPacketInBlockDig(packet.getRawPacket(new Object[0]));

        // item actions that carry no block position get a non-zero code
        int digAction;
        switch (dig.getDigType(new Object[]{digTypeKey})) {
            case RELEASE_USE_ITEM:
                digAction = 1;
                break;
            case DROP_ITEM:
                digAction = 2;
                break;
            case DROP_ALL_ITEMS:
                digAction = 3;
                break;
            case UNKNOWN:
                digAction = 4;
                break;
            case SWAP_HELD_ITEMS:
                digAction = 5;
                break;
            case SWAP_ITEM_WITH_OFFHAND:
                digAction = 6;
                break;
            // Every other dig type maps to 0, the only code that lets the path without flags go
            // on.
            default:
                digAction = 0;
                break;
        }

        // blockX starts as the action code, and the packet's X replaces it only on the path
        // without flags, after non-zero actions have returned.
        int blockX = digAction;
        if (flowFlags == null) {
            if (digAction != 0) {
                return;
            }
            blockX = dig.getX(new Object[]{blockXKey});
        }

        double deltaX = blockX - data.getPositionProcessor(new Object[0]).getX(new Object[0]);
        double deltaZ = dig.getZ(new Object[]{blockZKey}) - data.getPositionProcessor(new Object[0]).getZ(new Object[0]);
        final double distance = MathUtil.hypot(new Object[]{deltaX, deltaZ});

        // Horizontal movement from the position processor; the buffered path below requires it to
        // be under 0.5.
        final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);

        final ExemptType[] exemptTypes = {
                ExemptType.TELEPORT,
                ExemptType.WORLD_CHANGE,
                ExemptType.DEATH, ExemptType.RESPAWN,
                ExemptType.VEHICLE,
                ExemptType.CREATIVE,
                ExemptType.FAST,
                ExemptType.LAG_SPIKE,
                ExemptType.SERVER_POSITION,
                ExemptType.ATTRIBUTE_MODIFIER,
        };

        final boolean exempt = isExempt(new Object[]{exemptTypes});

        // With InteractE's flags set, any distance over the limit fails at once, without buffering
        // or exemption checks; decreaseBuffer after fail runs only for a non-negative key.
        if (flowFlags != null) {
            if (distance > Config.maxDigDistance) {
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

        // A negative key fails when the distance is below the limit; because the test is written
        // as !(>=), a NaN distance also fails here.
        if (key < 0L) {
            if (!(distance >= Config.maxDigDistance)) {
                fail(flowFlags);
                return;
            }
        } else {
            // A positive key flags the window above the limit and below 20.0, so with a limit of 5
            // a distance of 8 counts and 25 does not; a zero key flags distances below the limit.
            final boolean suspicious = key > 0L
                    ? distance > Config.maxDigDistance && distance < 20.0
                    : !(distance >= Config.maxDigDistance);
            if (suspicious && !exempt && deltaXZ < 0.5) {
                // A failure needs the buffer to pass maxBuffer, so a single far dig only raises
                // the count.
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    fail(new Object[] {
                            messagePrefix + distance,
                            failKey,
                    });
                }
                return;
            }
        }

        // Reached by negative-key digs at or over the limit and by every non-negative-key dig not
        // flagged above.
        this.decreaseBuffer(new Object[0]);
    }

    public static void setFlowState(int[] flowState) {
        InteractB.flowState = flowState;
    }

    public static int[] getFlowState() {
        return flowState;
    }

}
