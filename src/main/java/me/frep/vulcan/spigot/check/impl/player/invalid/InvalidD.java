package me.frep.vulcan.spigot.check.impl.player.invalid;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Invalid", type = 'D', complexType = "Acceleration", experimental = false, description = "Large yaw changes without decelerating.")
public class InvalidD extends AbstractCheck {
	public InvalidD(PlayerData data) {
		super(data);
	}

	private static int state;
	private static final String[] string;

	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u000e';
		int offset = -1;
		setState(0);
		while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
			offset++;
			char[] chars2 = encoded.substring(offset, offset + segmentLength).toCharArray();
			int length = chars2.length;
			int i = 0;
			// each character is XORed with the seed and a key cycling over seven values
			do {
				int key;
				switch (i % 7) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 19;
					break;
				case 4:
					key = 49;
					break;
				case 5:
					key = 84;
					break;
				default:
					key = 90;
					break;
				}
				chars2[i] = (char) (chars2[i] ^ (31 ^ key));
				i++;
			} while (i < length);
			decoded[count++] = new String(chars2).intern();
			if ((offset += segmentLength) >= encodedLength) {
				break;
			}
			segmentLength = encoded.charAt(offset);
		}
		string = decoded;
	}

	@Override
	public void handle(Object[] objects) {
		long key = (long) objects[0];
		Packet packet = (Packet) objects[1];
		long bufferKey = key ^ 0x3f37240cecddL;
		long rotationKey = key ^ 0x229eced8fd24L;
		long failKey = key ^ 0x79cf5ff75a12L;

		if (packet.isRotation(new Object[]{rotationKey})) {
			double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
			double acceleration = data.getPositionProcessor(new Object[0]).getAcceleration(new Object[0]);
			float deltaYaw = data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
			float lastDeltaYaw = data.getRotationProcessor(new Object[0]).getLastDeltaYaw(new Object[0]);
			boolean invalid = acceleration < 0.00001D && deltaYaw > 15F && lastDeltaYaw > 15F && deltaXZ > 0.1D;
			boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.GLIDING, ExemptType.RIPTIDE}});

			if (invalid && !exempt) {
				if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
					fail(new Object[]{string[1] + deltaYaw + string[0] + acceleration, failKey});
				}
			} else {
				decreaseBuffer(new Object[0]);
			}
		}
	}

	public static void setState(int yourState) {
		InvalidD.state = yourState;
	}

	public static int getState() {
		return state;
	}

	public static int computeFlag() {
		int current = getState();
		if (current == 0) {
			return 39;
		}
		return 0;
	}
}
