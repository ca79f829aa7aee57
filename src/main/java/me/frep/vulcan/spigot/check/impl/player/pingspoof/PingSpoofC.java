/*
 * Flags a player whose ping goes above Config.MAX_PING on flying packets, using a buffer that
 * grows on each packet over the limit and decays on each packet within it. handle takes a long key
 * and a Packet from args and derives the buffer, packet and fail keys from the key by XOR. The
 * static flag held here is also read by PingSpoofB. When it is set, both checks measure whether
 * the packet is a flying packet instead of the real ping. The failure message is a static prefix
 * followed by the ping, and the prefix is built once in the static initializer.
 */
package me.frep.vulcan.spigot.check.impl.player.pingspoof;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Ping Spoof", type = 'C', complexType = "Lag", experimental = false, description = "Too high ping.")
public class PingSpoofC extends AbstractCheck {

    public PingSpoofC(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        // args[0] is a key; the extra values passed on to the calls below are derived from it
        final long key = (long)args[0];
        final Packet packet = (Packet)args[1];
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long packetKey = key ^ 0x23ae6c2d3ca1L;
        final int packetKeyHigh = (int)(packetKey >>> 48);
        final long packetKeyLow = packetKey << 16 >>> 16;
        final long failKey = key ^ 0x79cf5ff75a12L;
        // This class owns the flag that PingSpoofB also reads.
        final int flag = getFlag() ? 1 : 0;

        try {
            final boolean relevant = packet.isFlying(new Object[]{(int) (char) packetKeyHigh, packetKeyLow});
            final int ping;
            if (flag != 0) {
                // With the flag set, ping becomes 1 for a flying packet and 0 otherwise, instead
                // of the measured value.
                ping = relevant ? 1 : 0;
            }
            else {
                if (!relevant) {
                    return;
                }
                ping = data.getConnectionProcessor(new Object[0]).getPing(new Object[0]);
            }

            final boolean exceeded;
            if (key > 0L && flag != 0) {
                exceeded = ping > 0;
            }
            else {
                // With a positive key the limit is Config.MAX_PING, and otherwise it is the flag
                // value, 0 or 1. For example, with a limit of 300, a ping of 450 grows the buffer
                // and a ping of 250 decays it.
                if (ping <= (key > 0L ? Config.MAX_PING : flag)) {
                    this.decreaseBuffer(new Object[0]);
                    return;
                }
                // A key of zero or below, or a set flag, fails without growing the buffer.
                // Otherwise the packet fails only when the incremented buffer exceeds maxBuffer.
                exceeded = key <= 0L || flag != 0 || this.increaseBuffer(new Object[]{bufferKey}) > maxBuffer;
            }
            if (exceeded) {
                this.fail(new Object[]{prefix + ping, failKey});
                if (key > 0L && flag != 0) {
                    // On the flag path with a positive key, a failure also decays the buffer.
                    this.decreaseBuffer(new Object[0]);
                }
            }
        }
        catch (final RuntimeException ex) {
            throw rethrow(ex);
        }
    }

    private static RuntimeException rethrow(final RuntimeException t) {
        return t;
    }

    /**
     * This flag is shared with PingSpoofB through getFlag, so changing it affects both checks.
     */
    private static boolean flag;

    private static final String prefix;

    // Decodes the check's message prefix
    static {
        if (getFlag()) {
            setFlag(true);
        }
        final char[] charArray = "".toCharArray();
        int index = 0;
        if (charArray.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0: {
                    mask = 1;
                    break;
                }
                case 1: {
                    mask = 93;
                    break;
                }
                case 2: {
                    mask = 43;
                    break;
                }
                case 3: {
                    mask = 32;
                    break;
                }
                case 4: {
                    mask = 111;
                    break;
                }
                case 5: {
                    mask = 86;
                    break;
                }
                default: {
                    mask = 113;
                    break;
                }
            }
            // Each character is XORed with 51 XOR a mask chosen by its index modulo 7.
            charArray[index] = (char) (charArray[index] ^ (51 ^ mask));
            ++index;
        } while (index < charArray.length);
        prefix = new String(charArray).intern();
    }

    public static void setFlag(boolean flag) {
        PingSpoofC.flag = flag;
    }

    public static boolean getFlag() {
        return PingSpoofC.flag;
    }

    /**
     * isFlagClear is true exactly when the shared flag is false.
     */
    public static boolean isFlagClear() {
        return !getFlag();
    }
}
