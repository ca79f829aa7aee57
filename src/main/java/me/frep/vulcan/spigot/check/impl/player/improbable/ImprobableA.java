/*
 * Flags a player whose combined combat violation total, taken from the player data's computeA,
 * exceeds Config.limitA, judged on attack packets with a 30000 window after the last recorded
 * attack. handle reads a long key and a Packet from its argument array and xors the key with fixed
 * constants to form the keys it passes to the packet, wrapper and fail calls. The static block
 * switches the enabled flag on and builds the log prefix once at class load.
 */
package me.frep.vulcan.spigot.check.impl.player.improbable;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Improbable", type = 'A', complexType = "Combat", description = "Too many combined combat violations.")
public class ImprobableA extends AbstractCheck {

    /**
     * Timestamp from getCurrentTime of the last attack that got through the checks; it starts at
     * zero.
     */
    private long lastTime;

    public ImprobableA(PlayerData vulcan) {
        super(vulcan);
    }

    @Override
    public void handle(Object[] args) {
        long key = (long) args[0];
        Packet packet = (Packet) args[1];

        final long useEntityKey = key ^ 0x54d7eb4ad54L;
        final long actionKey = key ^ 0xb584f77e643L;
        final long failKey = key ^ 0x79cf5ff75a12L;

        // The gate reads ImprobableD's shared counts; while they are null, attacks only refresh
        // lastTime and never reach computeA or fail.
        int[] counts = ImprobableD.getCounts();

        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));

            // Only ATTACK actions count, so interacting with an entity leaves lastTime unchanged.
            if (wrapper.getAction(new Object[]{actionKey}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK) return;

            // Long.compare yields -1, 0 or 1: with lastTime 10000 and now 35000 the gap of 25000
            // is under 30000, so compared is -1.
            long compared = Long.compare((getCurrentTime(new Object[0]) - lastTime), 30000L);

            if (counts != null) {
                // A negative sign means the window is still running, and with a non-negative key
                // the call ends here without touching lastTime.
                if (compared < 0 && key >= 0L) return;

                int total = this.data.computeA(new Object[0]);

                // The total must be strictly greater than the limit, and returning here also
                // leaves lastTime as it is.
                if (total <= Config.limitA) return;

                String logMessage = logPrefix + total;

                fail(new Object[]{logMessage, failKey});
            }

            // Reached after a fail, or when counts are null, and restarts the 30000 window from
            // now.
            lastTime = getCurrentTime(new Object[0]);
        }
    }

    private static boolean enabled;

    private static final String logPrefix;

    static {
        // enabled starts false, so loading the class turns it on.
        if (!getFlag()) setFlag(true);

        StringBuilder decryptedNameBuilder = new StringBuilder();

        char[] characters = "".toCharArray();

        int key = 112;

        // each character is xor-ed with the key and a mask picked by its position
        int i = 0;
        // The length check keeps the do-while from reading index 0 of an empty array.
        if (characters.length > 0) do {
            int mask;
            // Masks repeat every seven characters, so position 7 reuses the mask of position 0.
            switch (i % 7) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 106;
                    break;
                case 4:
                    mask = 1;
                    break;
                case 5:
                    mask = 85;
                    break;
                default:
                    mask = 24;
                    break;
            }

            char character = characters[i];
            character = (char) (character ^ (key ^ mask));

            decryptedNameBuilder.append(character);
            i++;
        } while (i < characters.length);

        // intern returns the pooled instance, and this assignment fixes the final prefix shared by
        // every instance.
        logPrefix = decryptedNameBuilder.toString().intern();
    }

    public static void setFlag(boolean enabled) {
        ImprobableA.enabled = enabled;
    }

    public static boolean getFlag() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !getFlag();
    }

}
