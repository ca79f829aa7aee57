package me.frep.vulcan.spigot.check.impl.player.groundspoof;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Ground Spoof", type = 'C', complexType = "Modulo", description = "Spoofed OnGround value.")
public class GroundSpoofC extends AbstractCheck {
	private int lastDifference;
	private static String[] token;
	private static final String[] strings;

	public GroundSpoofC(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] obj) {
		long key = (long) obj[0];
		Packet packet = (Packet) obj[1];

		long positionKey = key ^ 0x2a8d82cf3bbel;
		long bufferKey = key ^ 0x3f37240cecddl;
		long lastKey = key ^ 0xdb056bcdf65l;
		long failKey = key ^ 0x79cf5ff75a12l;

		if (!packet.isPosition(new Object[] { positionKey })) {
			return;
		}

		int clientGround = data.getPositionProcessor(new Object[0]).getClientGroundCount(new Object[0]);
		int serverGround = data.getPositionProcessor(new Object[0]).getServerGroundCount(new Object[0]);
		int difference = Math.abs(clientGround - serverGround);

		final boolean last = data.getPositionProcessor(new Object[0]).isTouchingGround(new Object[] { lastKey });
		final boolean exempt = isExempt(new Object[] { new ExemptType[] { ExemptType.FLIGHT, ExemptType.CREATIVE,
				ExemptType.BOAT, ExemptType.VELOCITY, ExemptType.TELEPORT, ExemptType.JOINED, ExemptType.ILLEGAL_BLOCK,
				ExemptType.JUMP_BOOST, ExemptType.BLOCK_BREAK, ExemptType.FENCE, ExemptType.SHULKER, ExemptType.TRAPDOOR,
				ExemptType.BELL, ExemptType.NEAR_GROUND, ExemptType.LEVITATION, ExemptType.DEATH, ExemptType.RESPAWN,
				ExemptType.CANCELLED_PLACE, ExemptType.BLOCK_PLACE } });

		// The same non-zero mismatch twice in a row is suspicious
		boolean flag = difference == lastDifference && difference > 0;

		if (flag && !exempt && last) {
			if (increaseBuffer(new Object[] { bufferKey }) > maxBuffer) {
				final String info = strings[1] + difference + strings[0] + clientGround + strings[2] + serverGround;
				fail(new Object[] { info, failKey });
			}
		} else {
			decreaseBuffer(new Object[0]);
		}
		lastDifference = difference;
	}

	static {
		String[] decoded = new String[3];
		int count = 0;
		String rawText = "";
		int rawLength = rawText.length();
		setTokens(new String[1]);
		// Length-prefixed chunks, each XOR-encoded; the first chunk is 5 chars long
		char chunkLength = '\u0005';
		int index = -1;
		while (true) { if (rawText.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
			index++;
			char[] array = rawText.substring(index, index + chunkLength).toCharArray();
			int decryptionKey = 60;
			int position = 0;
			do {
				int decryptedCharValue;
				switch (position % 7) {
					case 0:
						decryptedCharValue = 121;
						break;
					case 1:
						decryptedCharValue = 37;
						break;
					case 2:
						decryptedCharValue = 68;
						break;
					case 3:
						decryptedCharValue = 107;
						break;
					case 4:
						decryptedCharValue = 77;
						break;
					case 5:
						decryptedCharValue = 104;
						break;
					default:
						decryptedCharValue = 65;
						break;
				}
				array[position] = (char) (array[position] ^ (decryptionKey ^ decryptedCharValue));
				position++;
			} while (position < array.length);
			decoded[count++] = new String(array).intern();
			if ((index += chunkLength) < rawLength) {
				chunkLength = rawText.charAt(index);
				continue;
			}
			break;
		}
		strings = decoded;
	}
	
	public static void setTokens(String[] value) {
		token = value;
	}
	
	public static String[] getTokens() {
		return token;
	}
	
}
