/*
 * Flags a player on flying packets when the connection ping reads zero while the transaction ping
 * is above 10, using a buffer that grows on each such packet and decays on each compliant one.
 * handle reads a long key and a Packet from args and derives the buffer, packet and fail keys from
 * that key by XOR. It also reads the static flag owned by PingSpoofC, which switches both checks
 * onto a path that skips the join delay and the buffer. The failure message joins two static
 * string parts with both ping values, and those parts are built once by the static initializer.
 */
package me.frep.vulcan.spigot.check.impl.player.pingspoof;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Ping Spoof", type = 'B', complexType = "Null", experimental = false, description = "Null Ping.")
public class PingSpoofB extends AbstractCheck {

    /**
     * The constructor only hands the player's data to AbstractCheck, which owns the buffer,
     * maxBuffer and fail.
     */
    public PingSpoofB(PlayerData data) {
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
        // The flag is shared with PingSpoofC, so setting it there changes this check's path as
        // well.
        final int flag = PingSpoofC.getFlag() ? 1 : 0;

        try {
            // The packet key is split into its top 16 bits, passed as an unsigned char value, and
            // its low 48 bits, which are kept by the left-then-right shift.
            final boolean relevant = packet.isFlying(new Object[]{(int) (char) packetKeyHigh, packetKeyLow});
            final int transactionPing;
            // With the flag set, the transaction ping is just 1 or 0 according to whether the
            // packet is a flying packet, and the join delay below is skipped.
            if (flag != 0) {
                transactionPing = relevant ? 1 : 0;
            }
            else {
                if (!relevant) {
                    return;
                }
                // Players get 60000 ms, that is 60 seconds, after joining before their packets are
                // checked.
                if (this.getCurrentTime(new Object[0]) - data.getJoinTime(new Object[0]) < 60000L) {
                    return;
                }
                transactionPing = data.getConnectionProcessor(new Object[0]).getTransactionPing(new Object[0]);
            }
            final int ping = data.getConnectionProcessor(new Object[0]).getPing(new Object[0]);

            final boolean exceeded;
            if (key > 0L && flag != 0) {
                exceeded = ping > 0;
            }
            else {
                // For a positive key, a packet is within the limit unless ping is 0 and the
                // transaction ping is above 10. For example, ping 0 with transaction ping 50 grows
                // the buffer, while ping 0 with transaction ping 8 decays it.
                final boolean withinLimit = key > 0L ? (ping != 0 || transactionPing <= 10) : ping <= flag;
                if (withinLimit) {
                    this.decreaseBuffer(new Object[0]);
                    return;
                }
                // A negative key or a set flag fails at once without touching the buffer.
                // Otherwise the packet fails only once the incremented buffer passes maxBuffer.
                exceeded = key < 0L || flag != 0 || this.increaseBuffer(new Object[]{bufferKey}) > maxBuffer;
            }
            if (exceeded) {
                // The failure text is parts[0], the transaction ping, parts[1] and the ping, in
                // that order.
                this.fail(new Object[]{PingSpoofB.parts[0] + transactionPing + PingSpoofB.parts[1] + ping, failKey});
                if (key > 0L && flag != 0) {
                    this.decreaseBuffer(new Object[0]);
                }
            }
        }
        catch (final RuntimeException ex) {
            // rethrow returns the same exception, so it propagates unchanged.
            throw rethrow(ex);
        }
    }

    private static RuntimeException rethrow(final RuntimeException t) {
        return t;
    }

    /**
     * state is read only by stateCode.
     */
    private static int state;

    private static final String[] parts;

    // Decodes the check's message strings
    static {
        final String[] decoded = new String[2];
        int count = 0;
        final String encoded = "";
        final int length = encoded.length();
        setState(0);
        // The first chunk is 12 characters long. The length of each later chunk is read from the
        // character at the offset where the chunk before it ended.
        int chunkLength = 12;
        int offset = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            offset++;
            final char[] charArray = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 27;
                        break;
                    }
                    case 1: {
                        mask = 81;
                        break;
                    }
                    case 2: {
                        mask = 123;
                        break;
                    }
                    case 3: {
                        mask = 71;
                        break;
                    }
                    case 4: {
                        mask = 118;
                        break;
                    }
                    case 5: {
                        mask = 51;
                        break;
                    }
                    default: {
                        mask = 57;
                        break;
                    }
                }
                // Each character is XORed with 30 XOR a mask that cycles through seven values by
                // its position in the chunk.
                charArray[index] = (char) (charArray[index] ^ (30 ^ mask));
                ++index;
            } while (index < charArray.length);
            decoded[count++] = new String(charArray).intern();
            // The loop stops once the offset reaches the end of the encoded text. Each chunk fills
            // the next slot of decoded.
            if ((offset += chunkLength) < length) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        parts = decoded;
    }

    public static void setState(int state) {
        PingSpoofB.state = state;
    }

    public static int getState() {
        return PingSpoofB.state;
    }

    /**
     * stateCode returns 0 when state is nonzero and 92 when it is zero.
     */
    public static int stateCode() {
        int n;
        if (getState() != 0) {
            n = 0;
        }
        else {
            n = 92;
        }
        return n;
    }
}
