/*
 * Flags a client that sends a block-dig packet of type release-use-item while the action processor
 * reports it as placing. The packet passes a client-version gate, where clients older than 1.9 are
 * skipped. A match then raises a buffer, and fail is called only once the buffer exceeds
 * maxBuffer. Each non-matching dig lowers the buffer again.
 */
package me.frep.vulcan.spigot.check.impl.movement.noslow;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig;
import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig.PlayerDigType;
import io.github.retrooper.packetevents.utils.player.ClientVersion;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.ServerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "No Slow", type = 'A', complexType = "Packet", experimental = false, description = "Placing while digging")
public class NoSlowA extends AbstractCheck{

	public NoSlowA(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(Object[] o) {
		final long keyF = (long) o[0];
		final Packet packet = (Packet) o[1];
		// The derived keys are only passed through to the calls below and are not read otherwise.
		final long key1 = (keyF ^ 0x5b880d876d4L);
		final long key2 = (keyF ^ 0x3f37240cecddL);
		final long key3 = (keyF ^ 0x65f3e5915089L);
		final long key4 = (keyF ^ 0x5a17df5c7837L);
		final long key5 = (keyF ^ 0x577fa7edabafL);

		final AbstractCheck[] array = NoSlowC.getChecks();
		final boolean digging = packet.isBlockDig(new Object[]{key5});
		// When NoSlowC returns no checks, only dig packets get past here, and they must also
		// coincide with placing.
		if (array != null || digging) {
			final boolean flagged = array != null ? digging : data.getActionProcessor(new Object[0]).isPlacing(new Object[0]);
			if (flagged) {
				// Both ways of setting flagged require a dig packet, so wrapping the raw packet as
				// a block-dig packet here always sees one.
				final boolean releasingItem = new WrappedPacketInBlockDig(packet.getRawPacket(new Object[0])).getDigType(new Object[]{key3}) == PlayerDigType.RELEASE_USE_ITEM;
				Object[] versionArgs = new Object[0];
				if (keyF >= 0L) {
					// An unsupported server ends the check before any client version is looked up.
					if (ServerUtil.isUnsupported(versionArgs)) {
						return;
					}
					versionArgs = new Object[]{key4, data.getPlayer(new Object[0])};
				}
				ClientVersion version = PlayerUtil.getClientVersion(versionArgs);
				// an unknown client version skips the version exemption
				boolean unresolved = false;
				if (keyF >= 0L && array == null) {
					if (version == null) {
						unresolved = true;
					} else {
						version = PlayerUtil.getClientVersion(new Object[]{key4, data.getPlayer(new Object[0])});
					}
				}
				ClientVersion minimum = ClientVersion.UNRESOLVED;
				// A version equal to UNRESOLVED counts as unknown. Any other version is compared
				// against v_1_9.
				if (!unresolved && keyF > 0L && array == null) {
					if (version == minimum) {
						unresolved = true;
					} else {
						version = PlayerUtil.getClientVersion(new Object[]{key4, data.getPlayer(new Object[0])});
						minimum = ClientVersion.v_1_9;
					}
				}
				boolean actualFlag;
				if (unresolved) {
					actualFlag = releasingItem;
				} else {
					final boolean versionBelow = version.isOlderThan(minimum);
					actualFlag = versionBelow;
					// Clients older than 1.9 return here without touching the buffer. Newer
					// clients are flagged only when the dig is a release-use-item.
					if (keyF >= 0L && array == null) {
						if (versionBelow) {
							return;
						}
						actualFlag = releasingItem;
					}
				}
				if (array != null) {
					if (!actualFlag) {
						return;
					}
					this.fail(new Object[]{key1});
					if (keyF < 0L) {
						return;
					}
					this.decreaseBuffer(new Object[0]);
					return;
				}
				// A non-matching packet lowers the buffer, so isolated matches decay before they
				// can reach maxBuffer.
				if (!actualFlag) {
					this.decreaseBuffer(new Object[0]);
					return;
				}
				if (keyF < 0L) {
					this.fail(array);
					return;
				}
				if (this.increaseBuffer(new Object[]{key2}) > maxBuffer) {
					this.fail(new Object[]{key1});
				}
			}
		}
	}
}
