/*
 * Flags a player whose combined autoclicker violation total from computeD exceeds Config.limitD,
 * evaluated on arm animation packets. Its static counts array is the shared gate that the combat,
 * movement and player checks also read. It is created as a two-element array at class load, and
 * their totals are computed only while it is non-null. Exempt players are skipped before the total
 * is computed, and a 30000 window after the last flag limits repeats.
 */
package me.frep.vulcan.spigot.check.impl.player.improbable;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Improbable", type = 'D', complexType = "Auto Clicker", experimental = false, description = "Too many combined autoclicker violations.")
public class ImprobableD extends AbstractCheck {

    private long lastTime;

    public ImprobableD(PlayerData vulcan) {
        super(vulcan);
    }

    @Override
    public void handle(Object[] args) {
        long key = (long) args[0];
        Packet packet = (Packet) args[1];

        final long armAnimationKey = key ^ 0x6e4b4f696f4eL;
        final long failKey = key ^ 0x79cf5ff75a12L;

        // This reads the class's own counts, the same array the other checks fetch through
        // ImprobableD.getCounts.
        int[] counts = getCounts();

        // The value is 1 for an arm animation packet and 0 otherwise, because the swing is the
        // event this check counts.
        int combined = packet.isArmAnimation(new Object[]{armAnimationKey}) ? 1 : 0;

        if (counts != null) {
            if (combined == 0) return;

            // An AUTOCLICKER exemption ends the call before computeD, so exempt swings neither
            // fail nor move lastTime.
            if (isExempt(new Object[]{ExemptType.AUTOCLICKER})) return;

            combined = this.data.computeD(new Object[0]);
        }

        // This is the sign of elapsed minus 30000; a gap of 29999, for example, gives -1.
        int compared = Long.compare((getCurrentTime(new Object[0]) - lastTime), 30000L);

        if (key >= 0L && counts != null) {
            // The window return requires key > 0, so a key of exactly zero goes on to the limit
            // test even inside the window.
            if (compared < 0 && key > 0L) return;

            compared = combined;
        }

        if (compared > Config.limitD) {
            String logMessage = logPrefix + combined;

            // failKey is the incoming key xored with the same constant that the other three checks
            // use for fail.
            fail(new Object[]{logMessage, failKey});

            lastTime = getCurrentTime(new Object[0]);
        }
    }

    private static int[] counts;

    private static final String logPrefix;

    static {
        // counts starts null, so loading the class installs a two-element array, and that lets the
        // gated totals in all four checks be computed.
        if (getCounts() == null) setCounts(new int[2]);

        StringBuilder decryptedNameBuilder = new StringBuilder();

        char[] characters = "".toCharArray();

        int key = 23;

        // each character is xor-ed with the key and a mask picked by its position
        int i = 0;
        // The length guard keeps the do-while from indexing an empty array.
        if (characters.length > 0) do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 59;
                    break;
                case 4:
                    mask = 49;
                    break;
                case 5:
                    mask = 84;
                    break;
                default:
                    mask = 17;
                    break;
            }

            char character = characters[i];
            character = (char) (character ^ (key ^ mask));

            decryptedNameBuilder.append(character);
            i++;
        } while (i < characters.length);

        // intern returns the pooled instance, stored as the final prefix for every fail message.
        logPrefix = decryptedNameBuilder.toString().intern();
    }

    public static void setCounts(int[] counts) {
        ImprobableD.counts = counts;
    }

    public static int[] getCounts() {
        return counts;
    }

}
