package me.frep.vulcan.spigot.check.impl.player.scaffold;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Helpers;
import me.frep.vulcan.spigot.PacketContext;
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
    public void check(final Object[] parameters) {
        final long key = (Long) parameters[0];
        final PacketContext packet = (PacketContext) parameters[1];
        // per-call keys derived from the caller's key
        final long interactKey = key ^ 0x6c5cbca30146L;
        final long eventKey = key ^ 0x772613e66f7L;
        final long deltaKey = key ^ 0x3f37240cecddL;
        final long flagKey = key ^ 0x79cf5ff75a12L;
        if (packet.isInteract(new Object[]{interactKey})) {
            final BlockPlaceEvent event = (BlockPlaceEvent) packet.getPacket(new Object[0]).Vulcan_a(new Object[0]);
            if (event.isCancelled() || !event.getBlock().getType().isSolid()) {
                return;
            }
            final boolean handled = Helpers.handleEvent(new Object[]{event, eventKey});
            final long elapsedTime = currentTime(new Object[0]) - this.lastTime;
            final int sprintTimerMax = data.getSpeedLimits().getSprintValue();
            final boolean ignore = this.hasExemption(new Object[]{new ExemptType[]{ExemptType.LIQUID, ExemptType.CREATIVE, ExemptType.FLIGHT}});
            final boolean invalid = handled && elapsedTime < 300L && sprintTimerMax > 5;
            if (invalid && !ignore) {
                final double delta = this.getDelta(new Object[]{deltaKey});
                if (delta > threshold) {
                    this.flag(new Object[]{ScaffoldC.messageParts[1] + sprintTimerMax + ScaffoldC.messageParts[0] + elapsedTime, flagKey});
                }
            } else {
                this.resetState(new Object[0]);
            }
            this.lastTime = currentTime(new Object[0]);
        }
    }

    public static void setStateArray(final int[] stateArray) {
        ScaffoldC.stateArray = stateArray;
    }

    public static int[] getStateArray() {
        return ScaffoldC.stateArray;
    }

    static {
        final String[] parts = new String[2];
        int count = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        setStateArray(null);
        char partLength = 7;
        int index = -1;
        // each part is XOR-decoded with a rolling seven-value salt
        while (true) {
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
                charArray[pos] = (char) (charArray[pos] ^ (46 ^ salt));
                pos++;
            } while (pos < charArray.length);
            parts[count++] = new String(charArray).intern();
            index += partLength;
            if (index >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(index);
        }
        messageParts = parts;
    }

    private long lastTime;
    private static int[] stateArray;
    private static final String[] messageParts;
}
