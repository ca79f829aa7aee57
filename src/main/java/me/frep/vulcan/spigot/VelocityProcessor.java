package me.frep.vulcan.spigot;

import java.util.ArrayList;
import java.util.List;

/** The velocities (knockback) the server gives the player, and how the player moved on the tick they took effect. */
public class VelocityProcessor {

    /** Ticks a velocity stays listed, and its vertical part in force, after the client confirmed it. */
    private static final int EXPIRY = 20;

    private final PlayerData data;
    private final List<VelocityEntry> velocities = new ArrayList<>();
    private double velocityY, velocityXZ, verticalRatio, horizontalRatio;
    private boolean applying, horizontalExempt;
    private long lastVelocityTime;
    /**
     * These start far in the past, so a player with no velocity reads as having had none for a
     * long time.
     */
    private int lastVelocityTick = -100_000, lastExplosionTick = -100_000, appliedTick = -100_000;

    public VelocityProcessor(final PlayerData data) {
        this.data = data;
    }

    /** The server sends the player a velocity; a transaction goes right after it to learn when the client has it. */
    public void handleVelocity(final double x, final double y, final double z, final boolean explosion, final long time) {
        // The transaction goes out right after the velocity, so its answer marks when the client
        // has it.
        velocities.add(new VelocityEntry(x, y, z, data.getConnectionProcessor().sendTransaction()));
        lastVelocityTime = time;
        lastVelocityTick = data.getTicks();
        if (explosion) {
            lastExplosionTick = lastVelocityTick;
        }
    }

    /** The client answered a transaction: a velocity sent with it now applies. */
    public void handleTransaction(final int id) {
        // The loop does not stop at the first match: every unconfirmed entry with this id is
        // confirmed, and the last one sets the values.
        for (final VelocityEntry entry : velocities) {
            if (entry.getTransactionId() == id && !entry.isConfirmed()) {
                entry.confirm(data.getTicks());
                velocityY = entry.getY();
                velocityXZ = Math.hypot(entry.getX(), entry.getZ());
                applying = true;
                // The next position packet reads applying to compute the ratios for this velocity.
                appliedTick = data.getTicks();
            }
        }
    }

    public void handle(final Packet packet) {
        if (!packet.isPosition()) {
            return;
        }
        // Entries drop 21 or more ticks after confirmation. An unconfirmed entry has confirmTick
        // Integer.MAX_VALUE, so for any non-negative tick count the difference is negative and it
        // stays listed.
        velocities.removeIf(entry -> data.getTicks() - entry.getConfirmTick() > EXPIRY);
        // Only the vertical part is cleared after EXPIRY. velocityXZ keeps the last value.
        if (getTicksSinceVelocity() > EXPIRY) {
            velocityY = 0.0;
        }
        if (applying) {
            applying = false;
            final PositionProcessor position = data.getPositionProcessor();
            // A zero velocity gives a ratio of 1 instead of dividing by zero. For example, deltaY
            // 0.21 against velocityY 0.42 gives 0.5.
            verticalRatio = velocityY == 0.0 ? 1.0 : position.getDeltaY() / velocityY;
            horizontalRatio = velocityXZ == 0.0 ? 1.0 : position.getDeltaXZ() / velocityXZ;
            horizontalExempt = velocityXZ < 0.05 || position.isCollidingHorizontally();
        }
    }

    public double getVelocityY(final Object... args) {
        return velocityY;
    }

    public double getVelocityXZ(final Object... args) {
        return velocityXZ;
    }

    /** Ticks since the client confirmed the last velocity: 1 on the move that carries it. */
    public int getTicksSinceVelocity(final Object... args) {
        return data.getTicks() - appliedTick;
    }

    public boolean hasPendingVelocity(final Object... args) {
        return velocities.stream().anyMatch(entry -> !entry.isConfirmed());
    }

    /** deltaY / velocityY on the tick the last velocity took effect. */
    public double getVerticalRatio(final Object... args) {
        return verticalRatio;
    }

    /** deltaXZ / velocityXZ on that tick. */
    public double getHorizontalRatio(final Object... args) {
        return horizontalRatio;
    }

    public List<VelocityEntry> getVelocities(final Object... args) {
        // This returns the list itself, not a copy, so changes made by callers affect this
        // processor.
        return velocities;
    }

    /** The horizontal ratio says nothing: the velocity was tiny, or a wall stopped the player. */
    public boolean isHorizontalExempt(final Object... args) {
        return horizontalExempt;
    }

    public long getLastVelocityTime(final Object... args) {
        return lastVelocityTime;
    }

    /** Tick stamp of the last velocity sent. */
    public int getLastVelocityTick(final Object... args) {
        return lastVelocityTick;
    }

    public int getLastExplosionTick(final Object... args) {
        return lastExplosionTick;
    }
}
