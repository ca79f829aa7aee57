/*
 * Flags sprinting while bridging: a solid, uncancelled placement that BlockUtil reports as
 * bridging, made less than 300 time units after the previous accepted placement while the action
 * processor reports more than 5 sprinting ticks. Matches raise a buffer and fail only once it
 * exceeds maxBuffer, while every other accepted placement lowers it, so a single match does not
 * flag. lastTime is refreshed after each accepted placement. Fail messages join the two static
 * messageParts, slot 1 first, with the sprint tick count and elapsed time.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", type = 'C', complexType = "Sprint", experimental = false, description = "Sprinting while bridging.")
public class ScaffoldC extends AbstractCheck {

    public ScaffoldC(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] parameters) {
        final long key = (Long) parameters[0];
        final Packet packet = (Packet) parameters[1];
        // per-call keys derived from the caller's key
        final long interactKey = key ^ 0x6c5cbca30146L;
        final long eventKey = key ^ 0x772613e66f7L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long flagKey = key ^ 0x79cf5ff75a12L;
        if (packet.isBlockPlace(new Object[]{interactKey})) {
            final BlockPlaceEvent event = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);
            if (event.isCancelled() || !event.getBlock().getType().isSolid()) {
                return;
            }
            final boolean handled = BlockUtil.isBridging(new Object[]{event, eventKey});
            final long elapsedTime = getCurrentTime(new Object[0]) - this.lastTime;
            final int sprintingTicks = data.getActionProcessor(new Object[0]).getSprintingTicks(new Object[0]);
            final boolean ignore = this.isExempt(new Object[]{new ExemptType[]{ExemptType.LIQUID, ExemptType.CREATIVE, ExemptType.FLIGHT}});
            // Example: bridging, 150 since the last placement and 8 sprinting ticks makes invalid
            // true; exactly 5 ticks or a 300 gap makes it false.
            final boolean invalid = handled && elapsedTime < 300L && sprintingTicks > 5;
            // Exempt players in liquid, creative or flight fall to the else branch, so exemptions
            // also drain the buffer.
            if (invalid && !ignore) {
                final double delta = this.increaseBuffer(new Object[]{bufferKey});
                // The value returned by increaseBuffer is compared, so the check flags only after
                // enough consecutive matches outweigh the decreases.
                if (delta > maxBuffer) {
                    this.fail(new Object[]{ScaffoldC.messageParts[1] + sprintingTicks + ScaffoldC.messageParts[0] + elapsedTime, flagKey});
                }
            } else {
                this.decreaseBuffer(new Object[0]);
            }
            // Updated whether or not the buffer rose, so the gap always spans consecutive accepted
            // placements.
            this.lastTime = getCurrentTime(new Object[0]);
        }
    }

    public static void setStateArray(final int[] stateArray) {
        ScaffoldC.stateArray = stateArray;
    }

    public static int[] getStateArray() {
        return ScaffoldC.stateArray;
    }

    static {
        // Builds messageParts the same way as ScaffoldB, from length-prefixed chunks, but with a
        // first chunk length of 7 and its own salts.
        final String[] parts = new String[2];
        int count = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        // stateArray holds null from class load until setStateArray is called again.
        setStateArray(null);
        char partLength = 7;
        int index = -1;
        // each part is XOR-decoded with a rolling seven-value salt
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(parts, ""); break; }
            index++;
            final char[] charArray = encoded.substring(index, index + partLength).toCharArray();
            int pos = 0;
            do {
                final int salt;
                switch (pos % 7) {
                    case 0:
                        salt = 32;
                        break;
                    case 1:
                        salt = 51;
                        break;
                    case 2:
                        salt = 75;
                        break;
                    case 3:
                        salt = 92;
                        break;
                    case 4:
                        salt = 37;
                        break;
                    case 5:
                        salt = 7;
                        break;
                    default:
                        salt = 113;
                        break;
                }
                // Each character is XORed with 46 XOR its salt, e.g. 46 ^ 32 = 14 at position 0,
                // repeating every seven positions.
                charArray[pos] = (char) (charArray[pos] ^ (46 ^ salt));
                pos++;
            } while (pos < charArray.length);
            parts[count++] = new String(charArray).intern();
            index += partLength;
            // Ends the loop when the read position reaches the end of the source instead of
            // reading another length character.
            if (index >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(index);
        }
        messageParts = parts;
    }

    /**
     * Per-instance time of the last accepted placement, read in handle to compute the gap.
     */
    private long lastTime;
    private static int[] stateArray;
    /**
     * Slot 1 precedes the sprint tick count and slot 0 precedes the elapsed time in the fail
     * message.
     */
    private static final String[] messageParts;
}
