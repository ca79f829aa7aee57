/*
 * Flags a bridging block placement made while the player barely accelerates but turns sharply. On
 * each solid, uncancelled place that BlockUtil judges bridging, it reads acceleration from the
 * position processor and delta yaw and pitch from the rotation processor. It fails at once, with
 * no buffer, when all three thresholds are crossed. The fail message joins the three values with
 * three labels built once in the static initializer, and no per-player state carries between
 * calls.
 */
package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Scaffold", type = 'I', complexType = "Acceleration", experimental = false, description = "Invalid acceleration.")
public class ScaffoldI extends AbstractCheck {

    /**
     * Set to null in the static initializer and reached only through its setter and getter.
     */
    private static String[] labelCache;
    private static final String[] valueLabels;

    static {
        setLabelCache(null);
        final String packed = "";
        final String[] labels = new String[3];
        int count = 0;
        // Offset starts at -1 so the first increment lands on 0. For example, a 12-char chunk
        // reads chars 0 to 11 and leaves offset at 12, where the next length char sits. The next
        // increment then moves to 13, past that length char.
        int offset = -1;
        // the first entry is 12 chars long, every later one is prefixed by its length
        char chunkLength = '\f';
        while (true) { if (packed.isEmpty()) { java.util.Arrays.fill(labels, ""); break; }
            offset++;
            // Each chunk is decoded separately, so the key cycle restarts at index 0 for every
            // label.
            labels[count++] = decrypt(packed.substring(offset, offset + chunkLength).toCharArray());
            if ((offset += chunkLength) < packed.length()) {
                chunkLength = packed.charAt(offset);
            } else {
                break;
            }
        }
        valueLabels = labels;
    }

    public ScaffoldI(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];

        // per-call keys derived from the key passed in
        final long placeKey = key ^ 0x6c5cbca30146L;
        final long scaffoldKey = key ^ 0x772613e66f7L;
        final long failKey = key ^ 0x79cf5ff75a12L;

        if (packet.isBlockPlace(new Object[]{placeKey})) {
            final BlockPlaceEvent event = (BlockPlaceEvent) packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);

            if (!event.isCancelled() && event.getBlock().getType().isSolid()) {
                if (BlockUtil.isBridging(new Object[]{event, scaffoldKey})) {
                    final double acceleration = this.data.getPositionProcessor(new Object[0]).getAcceleration(new Object[0]);
                    final float pitch = this.data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
                    final float yaw = this.data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);

                    // For example, acceleration 0.005 with delta yaw 170 and delta pitch 12 fails,
                    // while delta yaw 140 with the same other values does not.
                    if (acceleration < 0.01D && yaw > 150.F && pitch > 10.F) {
                        // Labels are used in the order 2, 1, 0, placed before acceleration, yaw
                        // and pitch respectively.
                        final String message = valueLabels[2] + acceleration + valueLabels[1] + yaw + valueLabels[0] + pitch;

                        fail(new Object[]{message, failKey});
                    }
                }
            }
        }
    }

    /**
     * The do-while runs its body before testing the length, so the array must be non-empty; each
     * char is XORed with 12 ^ keyAt(index % 7).
     */
    private static String decrypt(char[] chars) {
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (12 ^ keyAt(index % 7)));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Only positions 0 to 6 reach here, because callers pass index % 7.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 52;
            case 1:
                return 39;
            case 2:
                return 63;
            case 3:
                return 71;
            case 4:
                return 119;
            case 5:
                return 80;
            default:
                return 69;
        }
    }

    public static void setLabelCache(String[] labels) {
        labelCache = labels;
    }

    public static String[] getLabelCache() {
        return labelCache;
    }
}
