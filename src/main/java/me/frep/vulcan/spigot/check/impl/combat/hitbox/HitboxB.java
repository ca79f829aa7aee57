/*
 * Flags a player who attacks another player while their horizontal facing points away from that
 * target. An attack packet records the target and sets a pending flag, then returns. The next
 * flying packet measures the angle between the yaw direction and the horizontal offset to the
 * target, and raises or lowers a buffer. It fails once the buffer exceeds the maximum. The pending
 * flag is cleared after that flying packet is evaluated, so later flying packets without a new
 * attack are not measured.
 */
package me.frep.vulcan.spigot.check.impl.combat.hitbox;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.VulcanPlugin;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@CheckInfo(name = "Hitbox", type = 'B', complexType = "Simple", description = "Attacked while not looking at target.")
public class HitboxB extends AbstractCheck {
	/**
	 * Set by an attack on a player and read by the following flying packet.
	 */
	private boolean attacked;
	/**
	 * Last attacked player; it is not cleared after evaluation, only overwritten by the next
	 * attack.
	 */
	private Player target;
	private static final String[] STRINGS;

	// Decodes the string table: the first segment is 6 chars long, every later one is prefixed by its length
	static {
		final String[] decoded = new String[2];
		int count = 0;
		final String encoded = "";
		final int encodedLength = encoded.length();
		int segmentLength = 6;
		int index = -1;
		setSharedArray(null);
		while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
			index++;
			final char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
			int position = 0;
			do {
				final int key;
				switch (position % 7) {
					case 0:
						key = 30;
						break;
					case 1:
						key = 62;
						break;
					case 2:
						key = 88;
						break;
					case 3:
						key = 16;
						break;
					case 4:
						key = 21;
						break;
					case 5:
						key = 48;
						break;
					default:
						key = 56;
						break;
				}
				chars[position] = (char) (chars[position] ^ (48 ^ key));
				position++;
			} while (position < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((index += segmentLength) >= encodedLength) {
				break;
			}
			segmentLength = encoded.charAt(index);
		}
		STRINGS = decoded;
	}

	public HitboxB(final PlayerData data) {
		super(data);
	}

	@Override
	public void handle(final Object[] args) {
		final long key = (long)args[0];
		final Packet packet = (Packet)args[1];
		// Per-call keys passed on to the keyed methods
		final long bufferKey = key ^ 0x3F37240CECDDL;
		final long useEntityKey = key ^ 0x54D7EB4AD54L;
		final long flyingKey = key ^ 0x23AE6C2D3CA1L;
		final int flyingKeyHigh = (int)(flyingKey >>> 48);
		final long flyingKeyLow = flyingKey << 16 >>> 16;
		final long actionKey = key ^ 0xB584F77E643L;
		final long failKey = key ^ 0x79CF5FF75A12L;
		final long entityKey = key ^ 0x5BA2F42B584DL;
		final int[] sharedArray = getSharedArray();
		boolean matches = packet.isUseEntity(new Object[]{ useEntityKey });
		if (sharedArray == null) {
			if (matches) {
				final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
				// For a positive key, interactions other than attacks return early and leave the
				// pending state untouched.
				if (key > 0L && wrapper.getAction(new Object[]{ actionKey }) != WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
					return;
				}
				if (!(wrapper.getEntity(new Object[]{ entityKey }) instanceof Player)) {
					return;
				}
				this.target = (Player)wrapper.getEntity(new Object[]{ entityKey });
				this.attacked = true;
				if (sharedArray == null) {
					// In normal flow this returns, so the attack packet itself is never measured;
					// measuring waits for the next flying packet.
					return;
				}
				AbstractCheck.setFlowCounter(AbstractCheck.getFlowCounter() + 1);
			}
			matches = packet.isFlying(new Object[]{ (int)(char)flyingKeyHigh, flyingKeyLow });
		}
		if (key > 0L && sharedArray == null) {
			if (!matches) {
				return;
			}
			// A flying packet goes on only while an attack is pending.
			matches = this.attacked;
		}
		if (matches && sharedArray == null && this.target != null) {
			final PlayerData targetData = VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(new Object[]{ this.target });
			if (sharedArray == null && targetData == null) {
				return;
			}
			// Only X and Z are compared, so height differences between the players never affect
			// the angle.
			final double deltaX = targetData.getPositionProcessor(new Object[0]).getX(new Object[0]) - this.data.getPositionProcessor(new Object[0]).getX(new Object[0]);
			final double deltaZ = targetData.getPositionProcessor(new Object[0]).getZ(new Object[0]) - this.data.getPositionProcessor(new Object[0]).getZ(new Object[0]);
			final float yaw = this.data.getRotationProcessor(new Object[0]).getYaw(new Object[0]);
			// Horizontal facing vector from yaw, scaled by 0.5; the scale does not change the
			// angle. For yaw 0 it is (0, 0, 0.5), and a target at offset (1, 0, 1) gives 45
			// degrees.
			final Vector subtract = new Vector(-Math.sin(yaw * 3.1415927f / 180.0f) * 1.0 * 0.5, 0.0, Math.cos(yaw * 3.1415927f / 180.0f) * 1.0 * 0.5);
			final Vector vector = new Vector(deltaX, 0.0, deltaZ);
			final double distance = this.data.getCombatProcessor(new Object[0]).getDistance(new Object[0]);
			// Vector.angle returns radians in 0 to pi, so abs ranges from 0 to 180 degrees.
			final double abs = Math.toDegrees(vector.angle(subtract));
			final ExemptType[] array = { ExemptType.CREATIVE, ExemptType.FAST, ExemptType.CREATIVE, ExemptType.VEHICLE };
			final boolean exempt = this.isExempt(new Object[]{ array });
			final boolean increase;
			// The sign of key picks the rule. For a positive key, a hit counts only past the
			// configured angle, beyond 1.25 distance and when no listed exemption applies.
			if (key < 0L) {
				increase = abs == Config.maxHitboxAngle;
			} else if (key == 0L) {
				increase = abs > Config.maxHitboxAngle && distance == 1.25;
			} else {
				increase = abs > Config.maxHitboxAngle && distance > 1.25 && !exempt;
			}
			if (increase) {
				// The buffer must pass maxBuffer before failing, so a single off-angle hit does
				// not flag.
				if (this.increaseBuffer(new Object[]{ bufferKey }) > maxBuffer) {
					fail(new Object[]{ STRINGS[0] + abs + STRINGS[1] + distance, failKey });
					if (sharedArray != null) {
						this.decreaseBuffer(new Object[0]);
					}
				}
			} else {
				// Each hit that does not count lowers the buffer, so it decays over normal play.
				this.decreaseBuffer(new Object[0]);
			}
		}
		// Clears the pending attack so the next flying packet is not measured without a new
		// attack.
		this.attacked = false;
	}

	/**
	 * Static, so it is shared by every instance. While it is non-null, handle skips all checks and
	 * only clears the pending flag.
	 */
	private static int[] sharedArr;

	public static void setSharedArray(int[] shared) {
		sharedArr = shared;
	}

	public static int[] getSharedArray() {
		return sharedArr;
	}
}
