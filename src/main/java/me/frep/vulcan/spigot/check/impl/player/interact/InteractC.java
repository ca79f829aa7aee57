/*
 * Checks each block placement against the block it was placed on: with a positive key and a null
 * InteractE flow state, a placement against liquid fails unless the placed type counts as
 * placeable or the place is exempt as cancelled. handle takes a long key and a Packet in its
 * argument array and derives per-call keys by XOR. It reads InteractE's shared static flow state
 * to choose its path. A non-null state skips the packet-type test and casts the packet object to
 * the event.
 */
package me.frep.vulcan.spigot.check.impl.player.interact;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Interact", type = 'C', complexType = "Liquid", experimental = false, description = "Placed block against a liquid.")
public class InteractC extends AbstractCheck {

    private static boolean flowFlag;
    /**
     * Fail-message prefix, built once by the static block; the against-block material is appended
     * to it.
     */
    private static final String messagePrefix;

    static {
        if (!isFlowFlagUnset()) {
            setFlowFlag(true);
        }
        // Decodes the encoded constant once at class load
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            // The mask cycles through seven values by character index, and each char is XORed with
            // 36 XOR that mask.
            switch (i % 7) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 49;
                    break;
                case 4:
                    mask = 97;
                    break;
                case 5:
                    mask = 51;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (36 ^ mask));
            i++;
        } while (i < chars.length);
        // Interning gives the prefix the JVM's canonical string instance.
        messagePrefix = new String(chars).intern();
    }

    public InteractC(PlayerData checkData) {
        super(checkData);
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        Packet packet = (Packet) args[1];
        // Each callee key comes from the caller's key by XOR, so one call hands different values
        // to isBlockPlace and fail.
        long placeKey = key ^ 0x6c5cbca30146L, failKey = key ^ 0x79cf5ff75a12L;
        String[] state = InteractE.getFlowState();

        Object target = packet;
        // With no shared flow state, only block-place packets go on, and the Bukkit event is taken
        // from the raw packet.
        if (state == null) {
            if (!packet.isBlockPlace(new Object[]{placeKey})) return;
            target = packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);
        }
        BlockPlaceEvent event = (BlockPlaceEvent) target;

        boolean passed = BlockUtil.isPlaceable(event.getBlockPlaced().getType());
        // A non-placeable block type still passes when the place is exempt as cancelled.
        if (state == null && !passed) {
            passed = isExempt(new Object[]{ExemptType.CANCELLED_PLACE});
        }

        boolean flag = BlockUtil.isLiquid(event.getBlockAgainst().getType());

        boolean allowed = flag;
        // On this path only liquid-against placements are judged. For example, a non-placeable
        // block against water that is not exempt gives allowed false and a fail.
        if (key > 0L && state == null) {
            if (!flag) return;
            allowed = passed;
        }

        if (!allowed) {
            fail(new Object[]{messagePrefix + event.getBlockAgainst().getType(), failKey});
        }
    }

    public static void setFlowFlag(boolean value) {
        flowFlag = value;
    }

    public static boolean getFlowFlag() {
        return flowFlag;
    }

    /**
     * True while flowFlag holds its default of false.
     */
    public static boolean isFlowFlagUnset() {
        return !getFlowFlag();
    }

}
