package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;
import java.util.ArrayDeque;
import java.util.Deque;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** The player's attacks: the distance to the target, and how often they attack. */
public class CombatProcessor {

    private final PlayerData data;
    private final Deque<Long> attackTimes = new ArrayDeque<>();
    private double distance;
    private int attackTick = -100_000;

    public CombatProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        if (!packet.isUseEntity()) {
            return;
        }
        final WrappedPacketInUseEntity use = new WrappedPacketInUseEntity(packet.getRawPacket());
        if (use.getAction() != WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
            return;
        }
        attackTick = data.getTicks();
        attackTimes.addLast(data.getCurrentTime());
        // Only attacks younger than 1000 ms stay. The one just added has age 0, so the deque never
        // empties here. At 1000 ms, times 0, 400 and 1000 leave 400 and 1000.
        while (data.getCurrentTime() - attackTimes.getFirst() >= 1000L) {
            attackTimes.removeFirst();
        }
        final Entity target = use.getEntity();
        // An attack with no resolved target keeps the previous distance.
        if (target != null) {
            final Location location = target.getLocation();
            final PositionProcessor position = data.getPositionProcessor();
            // Only X and Z are measured, from the player's position to the target's location.
            distance = Math.hypot(location.getX() - position.getX(), location.getZ() - position.getZ());
        }
    }

    public int getTicksSinceAttack() {
        return data.getTicks() - attackTick;
    }

    /** Horizontal distance to the entity last attacked, at the attack. */
    public double getDistance(final Object... args) {
        return distance;
    }

    /** Attacks in the last second. */
    public double getReach(final Object... args) {
        return attackTimes.size();
    }

    /** A block stops the player's knockback: a wall beside them or a block over their head. */
    public boolean isBlocked(final Object... args) {
        final PositionProcessor position = data.getPositionProcessor();
        // This is true when a block was above the player this tick or the tick before.
        return position.isCollidingHorizontally() || position.getSinceBlockAboveTicks() < 2;
    }
}
