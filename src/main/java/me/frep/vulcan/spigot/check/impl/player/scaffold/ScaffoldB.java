/*
 * Flags a solid block placement that BlockUtil counts as bridging, whose face relative to the
 * block it was placed against is SELF, and which comes less than 300 time units after the previous
 * accepted placement. Each place packet unwraps the Bukkit BlockPlaceEvent, then combines the
 * bridging test, the face and the gap since lastTime. lastTime is refreshed after every placement
 * that gets past the early return, flagged or not, so the gap always spans consecutive accepted
 * placements. The fail message joins the two static messageParts with the elapsed time and the
 * lowercase face name.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.block.BlockFace;
import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", type = 'B', complexType = "Interact", experimental = false, description = "Invalid interact.")
public class ScaffoldB extends AbstractCheck {


    public ScaffoldB(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] parameters) {
        final long key = (Long) parameters[0];
        final Packet packet = (Packet) parameters[1];
        // per-call keys derived from the caller's key
        final long interactKey = key ^ 0x6c5cbca30146L;
        final long eventKey = key ^ 0x772613e66f7L;
        final long flagKey = key ^ 0x79cf5ff75a12L;
        if (packet.isBlockPlace(new Object[]{interactKey})) {
            final BlockPlaceEvent event = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);
            // Cancelled or non-solid placements return before lastTime is touched, so they neither
            // reset nor shorten the timing gap.
            if (event.isCancelled() || !event.getBlock().getType().isSolid()) {
                return;
            }
            final boolean handled = BlockUtil.isBridging(new Object[]{event, eventKey});
            // lastTime starts at 0, so the first measured gap equals the whole current time value.
            final long elapsedTime = getCurrentTime(new Object[0]) - this.lastTime;
            // Bukkit returns null here for blocks that are not adjacent, but face only reaches
            // toString below when it equals SELF, so null is never dereferenced.
            final BlockFace face = event.getBlockAgainst().getFace(event.getBlock());
            final boolean exemptBlock = BlockUtil.isExemptBlock(event.getBlock().getType());
            final boolean exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.LIQUID, ExemptType.CREATIVE, ExemptType.FLIGHT, ExemptType.TURTLE_EGG}});
            final boolean instant;
            // Example: bridging true, face SELF and 120 since the last placement gives instant
            // true; a gap of 300 or more, or any other face, gives false.
            instant = (handled && face == BlockFace.SELF && elapsedTime < 300L);
            final boolean ignore = exempt || exemptBlock || !instant;
            if (!ignore) {
                this.fail(new Object[]{ScaffoldB.messageParts[0] + elapsedTime + ScaffoldB.messageParts[1] + face.toString().toLowerCase(), flagKey});
            }
            // Set after the fail decision so the next placement measures its gap from this one.
            this.lastTime = getCurrentTime(new Object[0]);
        }
    }

    public static void setState(final int stateValue) {
        ScaffoldB.state = stateValue;
    }

    public static int getState() {
        return ScaffoldB.state;
    }

    /**
     * Returns 56 while state is 0, which the static block sets on load, and 0 for any other state.
     */
    public static int computeStateValue() {
        return (getState() == 0) ? 56 : 0;
    }

    static {
        // Builds messageParts from length-prefixed chunks: the first chunk's length is the initial
        // partLength, and after each chunk the next character gives the following chunk's length.
        final String[] parts = new String[2];
        int count = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        char partLength = 6;
        setState(0);
        int index = -1;
        // each part is XOR-decoded with a rolling seven-value salt
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(parts, ""); break; }
            index++;
            final char[] block = encoded.substring(index, index + partLength).toCharArray();
            int pos = 0;
            do {
                final int salt;
                switch (pos % 7) {
                    case 0:
                        salt = 101;
                        break;
                    case 1:
                        salt = 77;
                        break;
                    case 2:
                        salt = 121;
                        break;
                    case 3:
                        salt = 55;
                        break;
                    case 4:
                        salt = 67;
                        break;
                    case 5:
                        salt = 79;
                        break;
                    default:
                        salt = 82;
                        break;
                }
                // The key for each character is 123 XOR the position's salt, e.g. 123 ^ 101 = 30
                // at position 0, and the pattern repeats every seven characters.
                block[pos] = (char) (block[pos] ^ (123 ^ salt));
                pos++;
            } while (pos < block.length);
            parts[count++] = new String(block).intern();
            index += partLength;
            // Stops once the read position reaches the end of the source, so no length character
            // is read past it.
            if (index >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(index);
        }
        messageParts = parts;
    }

    /**
     * Per-instance time of the last accepted placement, compared against the current time in
     * handle.
     */
    private long lastTime;
    private static int state;
    /**
     * Slot 0 goes before the elapsed time and slot 1 before the face name in the fail message.
     */
    private static final String[] messageParts;
}
