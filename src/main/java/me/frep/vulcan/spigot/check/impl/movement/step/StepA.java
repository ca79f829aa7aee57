/*
 * Checks upward steps: a position packet taken on ground whose vertical change exceeds
 * 0.6000000238418579 is reported, unless the player is exempt for joining, teleport, respawn,
 * death or world change. handle takes a long key and a packet from its argument array and reads
 * deltaY and the ground state from the position processor. The key's sign and MotionG's flag
 * choose the branch. fail receives the message built once at class load followed by deltaY.
 */
package me.frep.vulcan.spigot.check.impl.movement.step;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Step", type = 'A', complexType = "Vanilla", experimental = false, description = "Invalid Step height.")
public class StepA extends AbstractCheck {
    private static final String message;

    public StepA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] objects) {
        long n = (long) objects[0];
        Packet packet = (Packet) objects[1];
        int state = me.frep.vulcan.spigot.check.impl.movement.motion.MotionG.getFlag();
        boolean position = packet.isPosition(new Object[]{n ^ 0x2A8D82CF3BBEL});
        // Packets without a position return before any movement state is read.
        if (!position) return;
        double deltaY;
        deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        boolean onGround = data.getPositionProcessor(new Object[0]).isOnGround(new Object[0]);
        boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.JOINED, ExemptType.TELEPORT, ExemptType.RESPAWN, ExemptType.DEATH, ExemptType.WORLD_CHANGE}});
        // the sign of the key and the state of MotionG select the branch taken
        boolean invalid;
        // With a positive key and a zero MotionG flag, a move counts only on ground with deltaY
        // over the limit. For example, 0.62 counts and 0.5 does not. On every other path, being on
        // ground alone counts.
        if (n > 0 && state == 0) {
            invalid = onGround && deltaY > 0.6000000238418579;
        } else {
            invalid = onGround;
        }
        boolean flag = invalid;
        // On this path a valid move returns at once, and an invalid one fails only when no
        // exemption applies.
        if (n >= 0 && state == 0) {
            if (!invalid) return;
            flag = exempt;
        }
        if (flag)
            return;
        // As in the isPosition call, the key is xored with a constant before it is passed on.
        fail(new Object[]{message + deltaY, 0x79CF5FF75A12L ^ n});
    }

    static {
        char[] chars = "".toCharArray();
        int position = 0;
        // each character is xored with 20 and a key repeating every 7 characters
        if (chars.length > 0) do {
            int key;
            switch (position % 7) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 45;
                    break;
                case 4:
                    key = 114;
                    break;
                case 5:
                    key = 25;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (20 ^ key));
            position++;
        } while (position < chars.length);
        message = new String(chars).intern();
    }
}
