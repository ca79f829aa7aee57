/*
 * Flags a player whose horizontal distance per position packet goes over Config.maxElytraSpeed.
 * handle builds per-call keys from the key in variable[0] and ignores packets other than position
 * packets. It then requires gliding, compares getDeltaXZ with the limit, and lets the exemption
 * list veto the result before fail reports messagePrefix plus the speed.
 */
package me.frep.vulcan.spigot.check.impl.movement.elytra;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "Elytra", type = 'A', complexType = "Limit", experimental = false, description = "Gliding too quickly on X/Z axis.")
public class ElytraA extends AbstractCheck {
    
    public ElytraA(final PlayerData playerData) {
        super(playerData);
    }
    
    @Override
    public void handle(final Object... variable) {
        final long key = (long) variable[0];
        final Packet packet = (Packet) variable[1];
        final long positionKey = key ^ 0x2A8D82CF3BBEL;
        final long failKey = key ^ 0x79CF5FF75A12L;
        final long glidingKey = key ^ 0x4A8F6378833DL;
        // state is 1 when ElytraB.isNotActive() returns true; the gliding, above-limit and
        // exemption gates below apply only while state is 1 and the key is positive.
        final int state = ElytraB.isNotActive() ? 1 : 0;
        if (!packet.isPosition(new Object[]{positionKey})) return;

        // argCount only sets the length of the empty array given to getPositionProcessor; it
        // becomes 1 only when state is 1 and the key is not positive.
        int argCount = 0;
        if (state != 0) {
            if (key > 0L) {
                final Player player = data.getPlayer(new Object[0]);
                if (!PlayerUtil.isGliding(new Object[]{glidingKey, player})) return;
            } else {
                argCount = state;
            }
        }
        final double speed = data.getPositionProcessor(new Object[argCount]).getDeltaXZ(new Object[0]);

        final ExemptType[] exemptTypes = {ExemptType.RIPTIDE, ExemptType.TELEPORT, ExemptType.WORLD_CHANGE, ExemptType.RESPAWN,
                ExemptType.DEATH, ExemptType.ENDER_PEARL};
        final int exempt = isExempt(new Object[]{exemptTypes}) ? 1 : 0;

        final double maxSpeed = Config.maxElytraSpeed;
        int result = speed > maxSpeed ? 1 : speed == maxSpeed ? 0 : -1;
        // Here a speed above the limit is replaced by the exempt flag, so 0 means not exempt; e.g.
        // limit 2.0, speed 2.3, no exemption fails. Otherwise result keeps the comparison and fail
        // runs only at exactly the limit.
        if (key > 0L && state != 0) {
            if (result <= 0) return;
            result = exempt;
        }
        if (result == 0) {
            fail(new Object[]{messagePrefix + speed, failKey});
        }
    }

    private static final String messagePrefix;
    
    static {
        // Decodes the message prefix
        final char[] chars = "".toCharArray();
        int j = 0;
        // The guard keeps the do-while from running once on an empty array.
        if (chars.length > 0) do {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 42;
                    break;
                case 4:
                    mask = 63;
                    break;
                case 5:
                    mask = 90;
                    break;
                default:
                    mask = 44;
                    break;
            }
            // Each char is XORed with 98 ^ mask, where the mask cycles through seven values by
            // position.
            chars[j] = (char) (chars[j] ^ (98 ^ mask));
            j++;
        } while (j < chars.length);
        messagePrefix = new String(chars).intern();
    }
}
