/*
 * Flags right clicking faster than Config.maxRightCps. On each right-click packet it measures the
 * time since the previous right click and queues that gap unless the player is exempt for
 * LAG_SPIKE or FAST. After 20 gaps it computes CPS, fails above the limit when the key is
 * positive, and clears the queue. The class also owns the static strings array that AutoClickerT
 * reads; while it is non-null, no gaps are queued here.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoclicker;

import com.google.common.collect.Lists;

import java.util.Deque;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.MathUtil;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(
        name = "Auto Clicker",
        type = 'U',
        complexType = "Right",
        experimental = true,
        description = "Right clicking too quickly."
)
public class AutoClickerU extends AbstractCheck {
    /**
     * Gaps between consecutive right clicks; emptied after every 20-gap evaluation.
     */
    private final Deque clickTimes = Lists.newLinkedList();
    /**
     * Time of the previous right click; it starts at 0, so the first gap equals the full current
     * time value.
     */
    private long lastClick;
    private static String[] strings;

    public AutoClickerU(PlayerData check) {
        super(check);
    }

    @Override
    public void handle(Object[] args) {
        long key = (long) args[0];
        Packet packet = (Packet) args[1];
        long rightClickKey = key ^ 0x4e1a0fa96d14L;
        long failKey = key ^ 0x79cf5ff75a12L;
        String[] strings = getStrings();

        if (packet.isRightClick(new Object[] {rightClickKey})) {
            long delay = this.getCurrentTime(new Object[] {}) - this.lastClick;
            ExemptType[] exemptFilter = new ExemptType[]{ExemptType.LAG_SPIKE, ExemptType.FAST};
            boolean exempt = this.isExempt(new Object[] {exemptFilter});

            if (strings == null) {
                if (!exempt) clickTimes.add(delay);

                // Exempt clicks add nothing, so a batch holds 20 non-exempt gaps, and clearing
                // afterwards means each batch is judged once.
                if (this.clickTimes.size() == 20) {
                    double cps = MathUtil.getCps(new Object[] {clickTimes});
                    // With a non-positive key a full batch is still cleared but never fails.
                    if (key > 0L && cps > Config.maxRightCps) {
                        String message = alertPrefix + cps;
                        fail(new Object[] {message, failKey});
                    }
                    clickTimes.clear();
                }
            }

            // Updated on every right click, exempt or not, so the next gap is measured from this
            // click.
            lastClick = getCurrentTime(new Object[] {});
        }
    }

    // XOR-decodes the string below with a rotating key.
    static {
        if (getStrings() != null) {
            setStrings(new String[3]);
        }
        char[] chars = "".toCharArray();
        int index = 0;

        // Character i is XORed with 42 ^ mask, where the mask repeats every 7 characters.
        if (chars.length > 0) do {
            int mask;

            switch (index % 7) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 75;
                    break;
                case 4:
                    mask = 78;
                    break;
                case 5:
                    mask = 47;
                    break;
                default:
                    mask = 48;
                    break;
            }

            chars[index] = (char) (chars[index] ^ (42 ^ mask));
            index++;
        } while (index < chars.length);

        alertPrefix = new String(chars).intern();
    }

    private static final String alertPrefix;

    /**
     * Replaces the shared array; AutoClickerT and handle read it through getStrings on every
     * packet.
     */
    public static void setStrings(String[] strings) {
        AutoClickerU.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
