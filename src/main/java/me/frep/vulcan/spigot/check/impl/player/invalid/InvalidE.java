/*
 * Flags impossibly large horizontal movement within a single position packet. handle derives a
 * position key and a fail key from the key in objects[0], asks the packet whether it carries a
 * position, then reads the horizontal distance from the player's position processor. A distance
 * strictly between 3.5 and 100 fails the check at once, with no buffer, unless the action
 * processor reports a teleport or any listed exemption applies.
 */
package me.frep.vulcan.spigot.check.impl.player.invalid;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Invalid", type = 'E', complexType = "X/Z", experimental = false, description = "Too large X/Z-Axis movement.")
public class InvalidE extends AbstractCheck {

	private static int[] state;

	static {
		if (getState() != null) {
			setState(new int[4]);
		}
		char[] chars2 = "".toCharArray();
		int length = chars2.length;
		int i = 0;
		// each character is XORed with the seed and a key cycling over seven values
		if (chars2.length > 0) do {
			int key;
			switch (i % 7) {
			case 0:
				key = 94;
				break;
			case 1:
				key = 81;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 74;
				break;
			case 4:
				key = 61;
				break;
			case 5:
				key = 110;
				break;
			default:
				key = 106;
				break;
			}
			chars2[i] = (char) (chars2[i] ^ (116 ^ key));
			i++;
		} while (i < length);
		tag = new String(chars2).intern();
	}

	private static final String tag;

	public InvalidE(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] objects) {
		long key = (long) objects[0];
		Packet packet = (Packet) objects[1];
		// Both keys are XORs of the incoming key with fixed constants, and failKey uses the same
		// constant as the other Invalid checks in this package.
		long positionKey = key ^ 0x2a8d82cf3bbeL;
		long failKey = key ^ 0x79cf5ff75a12L;

		if (packet.isPosition(new Object[]{positionKey})) {
			double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
			boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.TELEPORT,
					ExemptType.RIPTIDE, ExemptType.GLIDING, ExemptType.VELOCITY, ExemptType.JOINED, ExemptType.FLIGHT,
					ExemptType.CREATIVE, ExemptType.VEHICLE, ExemptType.WORLD_CHANGE, ExemptType.DOLPHINS_GRACE,
					ExemptType.SOUL_SPEED, ExemptType.RESPAWN, ExemptType.DEATH, ExemptType.RIPTIDE, ExemptType.SLEEPING,
					ExemptType.LEVITATION, ExemptType.ENDER_PEARL, ExemptType.HIGH_SPEED}});
			// Both bounds are strict, so a deltaXZ of 4.2 is invalid, while exactly 3.5 or 120 is
			// not.
			boolean invalid = deltaXZ > 3.5D && deltaXZ < 100.0D;
			// Teleporting is read from the action processor on top of the TELEPORT exemption, and
			// either one suppresses the fail.
			boolean teleporting = data.getActionProcessor(new Object[0]).isTeleporting(new Object[0]);

			if (!teleporting && invalid && !exempt) {
				fail(new Object[]{tag + deltaXZ, failKey});
			}
		}
	}

	public static void setState(int[] yourState) {
		InvalidE.state = yourState;
	}

	public static int[] getState() {
		return state;
	}
}
