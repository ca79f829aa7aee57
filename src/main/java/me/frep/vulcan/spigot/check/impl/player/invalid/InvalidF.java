/*
 * Flags a vertical position change too large to happen within one position packet. handle XORs the
 * key from objects[0] into a position key and a fail key. It reads deltaY only when the packet
 * carries a position and shouldSkip returns false. The check fails at once, without any buffer,
 * when the absolute change exceeds 300, unless the player is teleporting or one of the six listed
 * exemptions applies.
 */
package me.frep.vulcan.spigot.check.impl.player.invalid;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Invalid", type = 'F', complexType = "Spoofed Y", description = "Impossible Y-axis change.")
public class InvalidF extends AbstractCheck {

	private static String state;

	static {
		if (getState() != null) {
			setState("");
		}
		char[] chars2 = "".toCharArray();
		int length = chars2.length;
		int i = 0;
		// each character is XORed with the seed and a key cycling over seven values
		if (chars2.length > 0) do {
			int key;
			switch (i % 7) {
			case 0:
				key = 102;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 50;
				break;
			case 4:
				key = 62;
				break;
			case 5:
				key = 16;
				break;
			default:
				key = 92;
				break;
			}
			chars2[i] = (char) (chars2[i] ^ (79 ^ key));
			i++;
		} while (i < length);
		label = new String(chars2).intern();
	}

	private static final String label;

	public InvalidF(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] objects) {
		long key = (long) objects[0];
		Packet packet = (Packet) objects[1];
		long positionKey = key ^ 0x2a8d82cf3bbeL;
		long failKey = key ^ 0x79cf5ff75a12L;

		// The && short-circuits, so shouldSkip is only called for position packets.
		if (packet.isPosition(new Object[]{positionKey}) && !shouldSkip(new Object[0])) {
			double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
			boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.DEATH, ExemptType.RESPAWN,
					ExemptType.JOINED, ExemptType.VOID, ExemptType.TELEPORT, ExemptType.WORLD_CHANGE}});
			boolean teleporting = data.getActionProcessor(new Object[0]).isTeleporting(new Object[0]);

			// Math.abs covers both directions, so a deltaY of -350 or 350 fails while exactly 300
			// does not.
			if (!teleporting && Math.abs(deltaY) > 300.0D && !exempt) {
				// The fail message is the label followed by the raw deltaY, for example -350.0.
				fail(new Object[]{label + deltaY, failKey});
			}
		}
	}

	public static void setState(String yourState) {
		InvalidF.state = yourState;
	}

	public static String getState() {
		return state;
	}
}
