/*
 * Flags an attack sent while the player is placing and holding an item whose material name
 * contains materialKeyword. Only use-entity packets are unwrapped, and among them only the ATTACK
 * action is judged. The CLIENT_VERSION exemption skips the check. There is no buffer, so a single
 * match fails at once.
 */
package me.frep.vulcan.spigot.check.impl.combat.autoblock;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Auto Block", type = 'A', complexType = "Sequence", description = "Attacked while sending BlockPlace packet.")
public class AutoBlockA extends AbstractCheck {

    public AutoBlockA(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long failKey = key ^ 0x5b880d876d4L;
        final long useEntityKey = key ^ 0x54d7eb4ad54L;
        final long actionKey = key ^ 0xb584f77e643L;
        if (packet.isUseEntity(new Object[]{useEntityKey})) {
            // The raw packet is wrapped only after it is confirmed to be a use-entity packet,
            // because the wrapper reads that packet's fields.
            final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            if (wrapper.getAction(new Object[]{actionKey}) == WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                boolean placing = data.getActionProcessor(new Object[0]).isPlacing(new Object[0]);
                // The match is a substring test on the held material's enum name, so it hits every
                // material whose name contains the keyword.
                boolean holdingItem = data.getPlayer(new Object[0]).getItemInHand().getType().toString().contains(materialKeyword);
                boolean exempt = isExempt(new Object[]{ExemptType.CLIENT_VERSION});
                // All three conditions must hold, and then fail is called right away.
                if (placing && holdingItem && !exempt) {
                    fail(new Object[]{failKey});
                }
            }
        }
    }

    /**
     * Set once in the static block and shared by every instance.
     */
    private static final String materialKeyword;

    static {
        // Decodes the item keyword
        char[] chars = "".toCharArray();
        int index = 0;
        // This guard is needed because the do-while would otherwise read chars[0] of an empty
        // array and throw.
        if (chars.length > 0) do {
            int mask;
            // Seven masks are used in turn, and each is combined with 116 before being XOR-ed into
            // a character.
            switch (index % 7) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 72;
                    break;
                case 4:
                    mask = 60;
                    break;
                case 5:
                    mask = 63;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (116 ^ mask));
            index++;
        } while (index < chars.length);
        materialKeyword = new String(chars).intern();
    }
}
