/*
 * Flags a player whose combined player violation total from computeC exceeds Config.limitC,
 * checked on position packets and limited by a 30000 window since the last flag. Like the movement
 * check, it gates on ImprobableD's counts rather than on its own counts field, and it xors the
 * incoming key with fixed constants to form the keys for isPosition and fail. The static block
 * builds the log prefix with a key of 122 and its own seven masks.
 */
package me.frep.vulcan.spigot.check.impl.player.improbable;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Improbable", type = 'C', complexType = "Player", experimental = false, description = "Too many combined player violations.")
public class ImprobableC extends AbstractCheck {

    private long lastTime;

    public ImprobableC(PlayerData vulcan) {
        super(vulcan);
    }

    @Override
    public void handle(Object[] args) {
        long key = (long) args[0];
        Packet packet = (Packet) args[1];

        final long failKeyMask = 0x79cf5ff75a12L;

        int[] counts = ImprobableD.getCounts();

        // Position packets drive this check too, and any other packet returns once counts exist.
        int combined = packet.isPosition(new Object[]{key ^ 0x2a8d82cf3bbeL}) ? 1 : 0;

        if (counts != null) {
            if (combined == 0) return;

            // computeC replaces the 1 or 0 with the combined total, which is what the log message
            // reports.
            combined = this.data.computeC(new Object[0]);
        }

        // Example: lastTime 50000 and now 90000 give a gap of 40000, above 30000, so compared is 1
        // and the check goes on.
        int compared = Long.compare((getCurrentTime(new Object[0]) - lastTime), 30000L);

        if (key >= 0L && counts != null) {
            // Inside the window with a non-negative key the call stops, and lastTime is left
            // untouched, so the window does not restart.
            if (compared < 0 && key >= 0L) return;

            compared = combined;
        }

        // The test is strictly greater, so a total equal to limitC passes.
        if (compared > Config.limitC) {
            String logMessage = logPrefix + combined;

            fail(new Object[]{logMessage, key ^ failKeyMask});

            // Recording the time only on a fail makes the 30000 window count from the previous
            // flag.
            lastTime = getCurrentTime(new Object[0]);
        }
    }

    private static int[] counts;

    private static final String logPrefix;

    static {
        if (getCounts() != null) setCounts(new int[4]);

        StringBuilder decryptedNameBuilder = new StringBuilder();

        char[] characters = "".toCharArray();

        int key = 122;

        // each character is xor-ed with the key and a mask picked by its position
        int i = 0;
        // The length guard keeps the do-while from indexing an empty array.
        if (characters.length > 0) do {
            int mask;
            // The mask depends on i % 7, so index 9 uses case 2.
            switch (i % 7) {
                case 0:
                    mask = 42;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 14;
                    break;
                case 4:
                    mask = 125;
                    break;
                case 5:
                    mask = 82;
                    break;
                default:
                    mask = 70;
                    break;
            }

            char character = characters[i];
            character = (char) (character ^ (key ^ mask));

            decryptedNameBuilder.append(character);
            i++;
        } while (i < characters.length);

        // intern yields the pooled instance, which becomes the final prefix.
        logPrefix = decryptedNameBuilder.toString().intern();
    }

    public static void setCounts(int[] counts) {
        ImprobableC.counts = counts;
    }

    public static int[] getCounts() {
        return counts;
    }

}
