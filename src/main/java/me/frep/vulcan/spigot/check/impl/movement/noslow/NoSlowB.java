/*
 * Flags horizontal movement faster than the base walking speed on a right-click made while the
 * player was already blocking. A hit that none of the flight, creative or velocity exemptions
 * covers raises a buffer, and fail is called once the buffer exceeds maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.movement.noslow;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "No Slow", type = 'B', experimental = true, description = "Vanilla No Slow.")
public class NoSlowB extends AbstractCheck{

	private boolean blocking;

	public NoSlowB(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] o) {
		final long keyF = (long) o[0];
		final Packet packet = (Packet) o[1];
		final long key1 = (keyF ^ 0x4e1a0fa96d14L);
		// Reading the field before it is overwritten gives the blocking state as of the previous
		// packet.
		final boolean using = blocking;
		blocking = data.getActionProcessor(new Object[0]).isBlocking(new Object[0]);

		if (packet.isRightClick(new Object[]{key1})) {
			// a vanilla client uses an item once per block: a use while already blocking follows a move made blocking, no faster than walking
			final double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
			final Player player = data.getPlayer(new Object[0]);
			final double limit = PlayerUtil.getBaseSpeed(new Object[]{player, keyF ^ 0x42e0b120637eL, 0.22F});
			final boolean exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.VELOCITY}});
			if (using && deltaXZ > limit && !exempt) {
				if (increaseBuffer(new Object[]{keyF ^ 0x3f37240cecddL}) > maxBuffer) {
					fail(new Object[]{String.valueOf(deltaXZ), keyF ^ 0x79cf5ff75a12L});
				}
				return;
			}
			// Any right-click that does not match, exempt ones included, lowers the buffer.
			decreaseBuffer(new Object[0]);
		}
	}
}
