/*
 * Flags attacks sent while the player is blocking and holding an item whose material name contains
 * materialKeyword. Unlike AutoBlockA, a match raises a buffer, and fail is called only after the
 * buffer exceeds maxBuffer. Any other attack lowers the buffer. The class also keeps a static
 * enabled flag, which its static block turns on, along with accessors for it.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoblock;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Auto Block", type = 'C', complexType = "Order", description = "Attacked while sending BlockDig packet.")
public class AutoBlockC extends AbstractCheck {

    public AutoBlockC(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long failKey = key ^ 0x5b880d876d4L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long useEntityKey = key ^ 0x54d7eb4ad54L;
        final long actionKey = key ^ 0xb584f77e643L;
        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            if (wrapper.getAction(new Object[]{actionKey}) == WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                // The held item is tested by a substring match on its material enum name.
                boolean holdingItem = data.getPlayer(new Object[0]).getItemInHand().getType().toString().contains(materialKeyword);
                boolean blocking = data.getActionProcessor(new Object[0]).isBlocking(new Object[0]);
                boolean exempt = isExempt(new Object[]{ExemptType.CLIENT_VERSION});
                // Any attack that misses one of these conditions lowers the buffer, so matches
                // must cluster to reach maxBuffer.
                if (holdingItem && blocking && !exempt) {
                    if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                        fail(new Object[]{failKey});
                    }
                } else decreaseBuffer(new Object[0]);
            }
        }
    }

    /**
     * This static flag is shared by the class and set to true during class initialisation;
     * isDisabled returns its negation.
     */
    private static boolean enabled;
    private static final String materialKeyword;

    static {
        if (!isEnabled()) {
            setEnabled(true);
        }
        // Decodes the item keyword
        char[] chars = "".toCharArray();
        int index = 0;
        // This guard keeps the do-while from indexing chars[0] when the array is empty.
        if (chars.length > 0) do {
            int mask;
            // Seven masks are used in turn, each combined with 52 before being XOR-ed into a
            // character.
            switch (index % 7) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 79;
                    break;
                case 4:
                    mask = 34;
                    break;
                case 5:
                    mask = 59;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (52 ^ mask));
            index++;
        } while (index < chars.length);
        // The keyword is fixed after class loading and reused by every instance's holding test.
        materialKeyword = new String(chars).intern();
    }

    public static void setEnabled(boolean enabled) {
        AutoBlockC.enabled = enabled;
    }
    public static boolean isEnabled() {
        return AutoBlockC.enabled;
    }
    public static boolean isDisabled() {
        return !isEnabled();
    }
}
