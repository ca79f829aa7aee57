// Part of the server stand-in: a vanilla 1.8 client's movement, so that scripts can play legit walking, sprinting,
// jumping, falling, swimming and climbing without writing every position by hand (script line `walk`).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * One player's motion as the 1.8 client computes it each tick (EntityLivingBase): input accelerates along the yaw
 * (ground 0.1 or 0.13 sprinting scaled by 0.6*0.91 friction, air 0.02 or 0.026 with 0.91 friction), gravity
 * (motionY - 0.08) * 0.98, jump 0.42 (+0.2 forward when sprinting), water 0.02 with 0.8 drag, gravity 0.02 and
 * +0.04 when holding jump, ladders 0.15 limits and 0.2 up against a wall; collisions with full solid blocks.
 */
final class StandInPhysics {

    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;

    private double motionX, motionY, motionZ;
    private double lastX = Double.NaN, lastY, lastZ;
    private boolean collidedHorizontally;
    /** The sprint state the client last told the server. */
    boolean sprinting;
    /** The ground the client reports: after the last tick's Y move, before X and Z, its box rested on a solid block. */
    boolean claimedGround;

    /** One tick from x y z with the movement keys held; returns the new position. */
    double[] tick(final World world, final double x, final double y, final double z, final float yaw, final float forward,
            final float strafe, final boolean sprint, final boolean jump) {
        if (x != lastX || y != lastY || z != lastZ) {
            // moved by other script lines: start from rest
            motionX = motionY = motionZ = 0.0;
        }
        motionX = Math.abs(motionX) < 0.005 ? 0.0 : motionX;
        motionY = Math.abs(motionY) < 0.005 ? 0.0 : motionY;
        motionZ = Math.abs(motionZ) < 0.005 ? 0.0 : motionZ;
        final boolean onGround = resting(world, x, y, z);
        // the client's water test: the box without its lowest and highest 0.4
        final boolean inWater = any(world, new double[]{x - 0.299, y + 0.401, z - 0.299, x + 0.299, y + 1.399, z + 0.299},
                Material.WATER);
        final Material feet = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType();
        final boolean onLadder = feet == Material.LADDER || feet == Material.VINE;
        // Math.sin and Math.cos in doubles; the 1.8 client uses a float sine table, so the low
        // digits can differ.
        final double radians = Math.toRadians(yaw);
        if (jump && inWater) {
            motionY += 0.04;
        } else if (jump && onGround) {
            // A JUMP effect adds nothing here; the client adds 0.1 per level.
            motionY = 0.42F;
            if (sprint) {
                motionX -= Math.sin(radians) * 0.2F;
                motionZ += Math.cos(radians) * 0.2F;
            }
        }
        final double[] at = {x, y, z};
        if (inWater) {
            // Depth Strider boots are ignored here; the client moves faster in water with them.
            accelerate(strafe * 0.98F, forward * 0.98F, 0.02F, radians);
            move(world, at);
            motionX *= 0.8F;
            motionY = motionY * 0.800000011920929 - 0.02;
            motionZ *= 0.8F;
            // against a wall at the surface: hop out when the place 0.6 higher is free of blocks and water
            final double[] box = box(at[0] + motionX, y + motionY + 0.6, at[2] + motionZ);
            if (collidedHorizontally && !solid(world, box) && !any(world, box, Material.WATER)) {
                motionY = 0.3;
            }
        } else {
            final Material under = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y) - 1, (int) Math.floor(z)).getType();
            final float slip = under == Material.ICE || under == Material.PACKED_ICE ? 0.98F
                    : under == Material.SLIME_BLOCK ? 0.8F : 0.6F;
            final float friction = onGround ? slip * 0.91F : 0.91F;
            // Fixed speeds: the client takes its movement speed attribute, so SPEED effects and
            // speed-attribute lines change nothing here.
            final float speed = onGround ? (sprint ? 0.13F : 0.1F) * (0.16277136F / (friction * friction * friction))
                    : sprint ? 0.026F : 0.02F;
            accelerate(strafe * 0.98F, forward * 0.98F, speed, radians);
            if (onLadder) {
                motionX = Math.max(-0.15F, Math.min(0.15F, motionX));
                motionZ = Math.max(-0.15F, Math.min(0.15F, motionZ));
                motionY = Math.max(-0.15, motionY);
            }
            move(world, at);
            if (collidedHorizontally && onLadder) {
                motionY = 0.2;
            }
            motionY = (motionY - 0.08) * 0.9800000190734863;
            motionX *= friction;
            motionZ *= friction;
        }
        lastX = at[0];
        lastY = at[1];
        lastZ = at[2];
        return at;
    }

    private void accelerate(final float strafe, final float forward, final float speed, final double radians) {
        float length = strafe * strafe + forward * forward;
        if (length >= 1.0E-4F) {
            length = Math.max(1.0F, (float) Math.sqrt(length));
            final float s = strafe * speed / length;
            final float f = forward * speed / length;
            motionX += s * Math.cos(radians) - f * Math.sin(radians);
            motionZ += f * Math.cos(radians) + s * Math.sin(radians);
        }
    }

    /** Moves by the motion, Y first, then X, then Z, stopping at solid blocks (a stopped axis loses its motion). */
    private void move(final World world, final double[] at) {
        final double dy = clip(world, at, 1, motionY);
        at[1] += dy;
        claimedGround = resting(world, at[0], at[1], at[2]);
        final double dx = clip(world, at, 0, motionX);
        at[0] += dx;
        final double dz = clip(world, at, 2, motionZ);
        at[2] += dz;
        collidedHorizontally = dx != motionX || dz != motionZ;
        motionX = dx != motionX ? 0.0 : motionX;
        motionY = dy != motionY ? 0.0 : motionY;
        motionZ = dz != motionZ ? 0.0 : motionZ;
    }

    /** How far the player's box at `at` may move along the axis before it meets a solid block. */
    private static double clip(final World world, final double[] at, final int axis, final double distance) {
        final double[] box = box(at[0], at[1], at[2]);
        final double[] swept = box.clone();
        swept[axis] += Math.min(0.0, distance);
        swept[axis + 3] += Math.max(0.0, distance);
        double allowed = distance;
        for (int bx = (int) Math.floor(swept[0]); bx < swept[3]; bx++) {
            for (int by = (int) Math.floor(swept[1]); by < swept[4]; by++) {
                for (int bz = (int) Math.floor(swept[2]); bz < swept[5]; bz++) {
                    if (!world.getBlockAt(bx, by, bz).getType().isSolid()) {
                        continue;
                    }
                    final int[] block = {bx, by, bz};
                    if (distance > 0.0 && box[axis + 3] <= block[axis]) {
                        allowed = Math.min(allowed, block[axis] - box[axis + 3]);
                    } else if (distance < 0.0 && box[axis] >= block[axis] + 1) {
                        allowed = Math.max(allowed, block[axis] + 1 - box[axis]);
                    }
                }
            }
        }
        return allowed;
    }

    /** minX minY minZ maxX maxY maxZ of the player's box at x y z. */
    private static double[] box(final double x, final double y, final double z) {
        return new double[]{x - HALF_WIDTH, y, z - HALF_WIDTH, x + HALF_WIDTH, y + HEIGHT, z + HALF_WIDTH};
    }

    private static boolean resting(final World world, final double x, final double y, final double z) {
        return y == Math.floor(y)
                && solid(world, new double[]{x - HALF_WIDTH, y - 0.5, z - HALF_WIDTH, x + HALF_WIDTH, y, z + HALF_WIDTH});
    }

    private static boolean solid(final World world, final double[] box) {
        return types(world, box).anyMatch(Material::isSolid);
    }

    private static boolean any(final World world, final double[] box, final Material type) {
        return types(world, box).anyMatch(found -> found == type);
    }

    private static Stream<Material> types(final World world, final double[] box) {
        final List<Material> types = new ArrayList<>();
        for (int bx = (int) Math.floor(box[0]); bx < box[3]; bx++) {
            for (int by = (int) Math.floor(box[1]); by < box[4]; by++) {
                for (int bz = (int) Math.floor(box[2]); bz < box[5]; bz++) {
                    types.add(world.getBlockAt(bx, by, bz).getType());
                }
            }
        }
        return types.stream();
    }
}
