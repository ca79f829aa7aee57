package me.frep.vulcan.spigot.check.impl.movement.noslow;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "No Slow", type = 'B', experimental = true, description = "Vanilla No Slow.")
public class NoSlowB extends AbstractCheck{

	public NoSlowB(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] o) {
		final long keyF = (long) o[0];
		final Packet packet = (Packet) o[1];
		final long key1 = (keyF ^ 0x4e1a0fa96d14L);

		if (packet.isRightClick(new Object[]{key1})) {
		}
	}
}
