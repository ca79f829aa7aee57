package me.frep.vulcan.spigot;

/** The direction of the player's horizontal movement, against where they face and where they moved before. */
public class MovementProcessor {

    private final PlayerData data;
    private float speed;
    private float friction;
    private double lastDirection = Double.NaN;

    public MovementProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        final PositionProcessor position = data.getPositionProcessor();
        // Only position packets with horizontal movement update the angles; any other packet
        // leaves speed and friction as they were.
        if (!packet.isPosition() || position.getDeltaXZ() == 0.0) {
            return;
        }
        // the client's yaw 0 faces +Z, 90 faces -X
        final double direction = Math.toDegrees(Math.atan2(-position.getDeltaX(), position.getDeltaZ()));
        speed = (float) Math.toRadians(angle(direction, data.getRotationProcessor().getYaw()));
        // The first move has no earlier direction, so friction starts at 0.
        friction = Double.isNaN(lastDirection) ? 0.0F : (float) angle(direction, lastDirection);
        lastDirection = direction;
    }

    private static double angle(final double a, final double b) {
        // This folds any difference, including multi-turn yaw, into 0..180. For example, 350 and
        // 10 are 20 apart.
        final double difference = Math.abs(a - b) % 360.0;
        return difference > 180.0 ? 360.0 - difference : difference;
    }

    /** Angle in radians between the way the player moves and the way they face (over pi/2: sideways or backwards). */
    public float getSpeed(final Object... args) {
        return speed;
    }

    /** How far the way the player moves turned since their last move, in degrees. */
    public float getFriction(final Object... args) {
        return friction;
    }
}
