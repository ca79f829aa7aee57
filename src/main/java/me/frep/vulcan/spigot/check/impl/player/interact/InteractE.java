/*
 * Detects digging without a swing by storing the tick of the latest arm-animation packet per
 * instance and measuring the ticks until a dig packet. With a null static flow state, drop, swap,
 * release-use and unknown dig types are ignored. A gap over 100 ticks raises a buffer and fails
 * once it exceeds maxBuffer; other digs lower it. InteractC and InteractD read the same flow state
 * through getFlowState, and a non-null state makes all three skip their packet-type tests.
 */
package me.frep.vulcan.spigot.check.impl.player.interact;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Interact", type = 'E', complexType = "No Swing", experimental = false, description = "Dug without swinging")
public class InteractE extends AbstractCheck {

    /**
     * Tick of the last swing seen on the null-state path; it is zero until the first swing, so an
     * early dig is measured from tick zero.
     */
    private int startTicks;

    /**
     * Null by default; the static block replaces it only when it is already non-null.
     */
    private static String[] flowState;
    private static final String messagePrefix;

    static {
        if (getFlowState() != null) {
            setFlowState(new String[3]);
        }
        // Decodes the encoded constant once at class load
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 39;
                    break;
                case 4:
                    mask = 37;
                    break;
                case 5:
                    mask = 109;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (104 ^ mask));
            i++;
        } while (i < chars.length);
        messagePrefix = new String(chars).intern();
    }

    public InteractE(PlayerData checkData) {
        super(checkData);
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        Packet packet = (Packet) args[1];
        // Each key is the caller's key XORed with its own constant, one per callee.
        long armAnimationKey = key ^ 0x6e4b4f696f4eL, bufferKey = key ^ 0x3f37240cecddL, digTypeKey = key ^ 0x65f3e5915089L, failKey = key ^ 0x79cf5ff75a12L, blockDigKey = key ^ 0x577fa7edabafL;
        String[] state = getFlowState();

        // On the null-state path a swing only records its tick, and result becomes the dig test,
        // so only dig packets continue.
        boolean result = packet.isArmAnimation(new Object[]{armAnimationKey});
        if (state == null) {
            if (result) {
                startTicks = getTicks(new Object[0]);
            }
            result = packet.isBlockDig(new Object[]{blockDigKey});
        }

        if (result) {

            WrappedPacketInBlockDig wrapper = new WrappedPacketInBlockDig(packet.getRawPacket(new Object[0]));
            int digTime;

            if (state == null) {
                switch (wrapper.getDigType(new Object[]{digTypeKey})) {
                    case DROP_ALL_ITEMS:
                    case DROP_ITEM:
                    case SWAP_ITEM_WITH_OFFHAND:
                    case SWAP_HELD_ITEMS:
                    case RELEASE_USE_ITEM:
                    case UNKNOWN:
                        return;
                }
                // Example: a swing at tick 500 and a dig at tick 650 give 150, which is over 100,
                // so the buffer rises.
                digTime = getTicks(new Object[0]) - startTicks;
            } else {
                // Position of the dig type among the ignored types, 0 for any other type
                switch (wrapper.getDigType(new Object[]{digTypeKey})) {
                    case RELEASE_USE_ITEM:
                        digTime = 1;
                        break;
                    case DROP_ITEM:
                        digTime = 2;
                        break;
                    case DROP_ALL_ITEMS:
                        digTime = 3;
                        break;
                    case SWAP_HELD_ITEMS:
                        digTime = 4;
                        break;
                    case UNKNOWN:
                        digTime = 5;
                        break;
                    case SWAP_ITEM_WITH_OFFHAND:
                        digTime = 6;
                        break;
                    default:
                        digTime = 0;
                        break;
                }
            }

            // On the flow-state path an ignored dig type fails with its position appended and
            // bumps the shared AbstractCheck flow counter; other types return.
            if (state != null) {
                if (digTime <= 0) return;
                fail(new Object[]{messagePrefix + digTime, failKey});
                AbstractCheck.setFlowCounter(AbstractCheck.getFlowCounter() + 1);
            } else if (digTime > 100) {
                // A negative key passes the state array to fail and skips the buffer.
                if (key < 0L) {
                    fail(state);
                    return;
                }
                // Fails only when the raised buffer is above maxBuffer; otherwise the dig is
                // dropped.
                if (!(increaseBuffer(new Object[]{bufferKey}) > maxBuffer)) return;
                fail(new Object[]{messagePrefix + digTime, failKey});
                return;
            }
            // Reached by null-state digs within 100 ticks of the last swing, and after each fail
            // on the flow-state path.
            decreaseBuffer(new Object[0]);
        }

    }

    public static void setFlowState(String[] state) {
        flowState = state;
    }

    public static String[] getFlowState() {
        return flowState;
    }

}
