/*
 * Checks each flying packet for a player whose fall distance breaks a 1e-08 threshold. The sign of
 * the key in args, and whether InvalidF reports a state, decide which side of the threshold
 * counts. Clean or exempt packets shrink the buffer inherited from AbstractCheck. A failure fires
 * either at once or once increaseBuffer passes maxBuffer. The static block sets flag and builds
 * the interned message that prefixes the reported fall distance.
 */
package me.frep.vulcan.spigot.check.impl.player.invalid;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Invalid", type = 'A', complexType = "Fall Distance", experimental = false, description = "Invalid fall distance.")
public class InvalidA extends AbstractCheck {

    private static final String message;

    public InvalidA(final PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        // Each derived key is the caller's key XORed with a fixed constant, so one argument feeds
        // the flying test, the buffer and the fail call.
        final long bufferKey = key ^ 0x3F37240CECDDL, flyingKey = key ^ 0x23AE6C2D3CA1L, failKey = key ^ 0x79CF5FF75A12L;

        // the sign of the key and the label from InvalidF choose the path taken
        final String state = InvalidF.getState();
        // The top 16 bits of flyingKey are passed as a char-sized int and the low 48 bits as a
        // long.
        if (packet.isFlying(new Object[]{(int) (char) (flyingKey >>> 48), (flyingKey << 16) >>> 16})) {
            final float fallDistance = this.data.getPlayer(new Object[0]).getFallDistance();
            // Three-way sign of fallDistance against 1e-08; the float is widened to double for the
            // comparison.
            int violation = fallDistance < 1e-08 ? -1 : fallDistance == 1e-08 ? 0 : 1;
            if (state == null) {
                // With a positive key only a tiny nonzero fall counts: 5e-9 gives -1 here, then 1.
                // With a zero or negative key, any fall above 1e-08 counts.
                violation = key > 0L
                        ? (violation < 0 && fallDistance > 0.0F ? 1 : 0)
                        : (violation > 0 ? 1 : 0);
            }

            final boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.LIQUID, ExemptType.TELEPORT, ExemptType.SWIMMING, ExemptType.RIPTIDE,
                    ExemptType.GLIDING, ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.SPECTATOR, ExemptType.FLIGHT, ExemptType.WORLD_CHANGE, ExemptType.JOINED}});

            if (state != null) {
                if (violation > 0) {
                    fail(new Object[]{message + fallDistance, failKey});
                    if (key >= 0L) decreaseBuffer(new Object[0]);
                }
                return;
            }

            // Positive key: a fallDistance of 0 leaves violation at 0, so the buffer drops. For a
            // negative key the test is inverted.
            if (key >= 0L ? violation == 0 || exempt : violation != 0) {
                decreaseBuffer(new Object[0]);
                return;
            }

            // A zero or negative key fails at once with a null message and skips the buffer.
            if (key <= 0L) fail(new Object[]{null, failKey});
            else if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) fail(new Object[]{message + fallDistance, failKey});
        }
    }

    static {
        // flag still holds its default 0 here, because its later declaration has no initializer.
        // So computeFlag returns 115 and flag becomes 49, after which computeFlag returns 0.
        if (computeFlag() != 0) setFlag(49);
        final char[] c = "".toCharArray();
        int i = 0;
        // XOR-decodes the message, at least one character
        if (c.length > 0) do {
            final int k;
            switch (i % 7) {
                case 0:
                    k = 37;
                    break;
                case 1:
                    k = 23;
                    break;
                case 2:
                    k = 110;
                    break;
                case 3:
                    k = 111;
                    break;
                case 4:
                    k = 13;
                    break;
                case 5:
                    k = 99;
                    break;
                default:
                    k = 14;
                    break;
            }
            // XORs each character with 62 ^ k, where k cycles through seven values by index modulo
            // 7.
            c[i] = (char) (c[i] ^ (62 ^ k));
            i++;
        } while (c.length > i);
        message = new String(c).intern();
    }

    private static int flag;

    public static void setFlag(int flag) {
        InvalidA.flag = flag;
    }

    public static int getFlag() {
        return InvalidA.flag;
    }

    public static int computeFlag() {
        int flag = getFlag();
        return flag == 0 ? 115 : 0;
    }

}
