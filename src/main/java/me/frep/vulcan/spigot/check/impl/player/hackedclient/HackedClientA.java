/*
 * Flags a player when a tab-completion packet's text passes a prefix test, and adds that text to
 * the failure report. handle takes a key and a packet from its argument array, derives per-call
 * keys from the key with XOR, and limits failures to one per 10 seconds through lastCheckTime. The
 * static initializer sets the token when it is null and builds the report prefix once.
 */
package me.frep.vulcan.spigot.check.impl.player.hackedclient;

import io.github.retrooper.packetevents.packetwrappers.play.in.tabcomplete.WrappedPacketInTabComplete;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Hacked Client", type = 'A', complexType = "Tab", experimental = false, 
	description = "Checks for Tab Completion of client modules.")
public class HackedClientA extends AbstractCheck {
	/**
	 * Stays zero until the first failure and then holds the time of the latest one.
	 */
	private long lastCheckTime;
	private static final String infoPrefix;
	private static String token;

	public HackedClientA(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] args) {
		long key = (long) args[0];
		Packet packet = (Packet) args[1];

		long failKey = key ^ 0x79cf5ff75a12l;
		long tabCompleteKey = key ^ 0x37151ab1eb5cl;

		if (packet.isTabComplete(new Object[] { tabCompleteKey })) {
			final String command = new WrappedPacketInTabComplete(packet.getRawPacket(new Object[0]))
					.getText(new Object[0]);

			if (!command.startsWith("")) {
				return;
			}

			// At most one flag every 10 seconds
			if (getCurrentTime(new Object[0]) - lastCheckTime < 10000l) {
				return;
			}

			fail(new Object[] { infoPrefix + command, failKey });
			// The time is recorded only after fail, so skipped packets never move the window; a
			// flag at 5000 ms blocks until 15000 ms.
			lastCheckTime = getCurrentTime(new Object[0]);
		}
	}

	static {
		if (getToken() == null) {
			setToken("");
		}
		// XOR-encoded message prefix
		final char[] xor = "".toCharArray();
		final int mint = 120;
		int y = 0;
		if (xor.length > 0) do {
			int key;
			switch (y % 7) {
				case 0:
					key = 90;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 95;
					break;
				case 4:
					key = 107;
					break;
				case 5:
					key = 5;
					break;
				default:
					key = 125;
					break;
			}
			// The mask is mint XOR a key chosen by the position modulo 7, so for y = 8 the case 1
			// key, 117, applies.
			xor[y] = (char) (xor[y] ^ (mint ^ key));
			y++;
		} while (y < xor.length);

		infoPrefix = new String(xor).intern();
	}
	
	public static void setToken(String str) {
		token = str;
	}
	
	public static String getToken() {
		return token;
	}

}
