package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.packetwrappers.play.in.flying.WrappedPacketInFlying;
import io.github.retrooper.packetevents.packetwrappers.play.in.vehiclemove.WrappedPacketInVehicleMove;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** The player's position, its changes, and the blocks and entities around it, from their position packets. */
public class PositionProcessor {

    /**
     * The player's box is 0.6 wide and 1.8 tall, measured up from the feet.
     */
    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;
    /** Blocks whose shape or effect changes how a player moves near them. */
    private static final Set<Material> SPECIAL = EnumSet.of(Material.SLIME_BLOCK, Material.HONEY_BLOCK, Material.SOUL_SAND,
            Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE, Material.FROSTED_ICE, Material.OAK_SLAB, Material.OAK_STAIRS,
            Material.OAK_FENCE, Material.OAK_FENCE_GATE, Material.COBBLESTONE_WALL, Material.OAK_TRAPDOOR, Material.OAK_DOOR,
            Material.RED_BED, Material.COBWEB, Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.WHITE_CARPET,
            Material.SNOW, Material.LILY_PAD, Material.ANVIL, Material.PISTON, Material.SHULKER_BOX, Material.CHAIN,
            Material.END_ROD, Material.BELL, Material.CAMPFIRE, Material.LECTERN, Material.TURTLE_EGG, Material.FARMLAND);
    private static final Set<Material> ICE = EnumSet.of(Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE, Material.FROSTED_ICE);
    /**
     * This is the number of position packets kept in grounds.
     */
    private static final int GROUND_WINDOW = 20;

    private final PlayerData data;
    private double x, y, z, deltaX, deltaY, deltaZ, deltaXZ, lastDeltaY, lastDeltaXZ, fallDistance;
    private boolean onGround, lastTouchingGround, serverOnGround, predictedGround, touchingGround, collidingHorizontally;
    private boolean inLiquid, inWeb, climbing, nearIce, onSlime, blockAbove, valid, hasPosition;
    private Material blockBelow, lowerBlock, upperBlock;
    /**
     * -100_000 makes since() return a large number for conditions never seen, so they read as long
     * ago.
     */
    private int groundTick, climbableTicks, vehicleTicks, jumpTick = -100_000, buildTick = -100_000, exemptTick = -100_000;
    private int iceTick = -100_000, slimeTick = -100_000, blockAboveTick = -100_000, trapdoorTick = -100_000;
    private int stairTick = -100_000, liquidTick = -100_000, collisionTick = -100_000;
    /**
     * The sets start empty so they are never null. nearbyEntities and the three blocks stay null
     * until the first position.
     */
    private Set<Material> around = EnumSet.noneOf(Material.class);
    private Set<Material> inside = EnumSet.noneOf(Material.class);
    private List<Entity> nearbyEntities;
    /** Client ground claims and server ground results of the last position packets. */
    private final Deque<boolean[]> grounds = new ArrayDeque<>();

    public PositionProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        // POSITION and POSITION_LOOK carry coordinates; FLYING and LOOK only count as ticks.
        if (packet.isPosition()) {
            final WrappedPacketInFlying flying = new WrappedPacketInFlying(packet.getRawPacket());
            onGround = flying.isOnGround();
            move(flying.getX(), flying.getY(), flying.getZ());
        } else if (packet.isVehicleMove()) {
            final WrappedPacketInVehicleMove move = new WrappedPacketInVehicleMove(packet.getRawPacket());
            move(move.getX(), move.getY(), move.getZ());
        }
        // Re-stamping on every flying packet keeps the "since" counters at 0 while the player
        // stays put. A position packet is stamped twice in one tick, to the same value.
        if (packet.isFlying()) {
            // one client tick: the player is still where the last position put them
            vehicleTicks = data.getPlayer().getVehicle() != null ? vehicleTicks + 1 : 0;
            climbableTicks = climbing ? climbableTicks + 1 : 0;
            stamp();
        }
    }

    private void move(final double newX, final double newY, final double newZ) {
        // The tick counter was already advanced for this packet.
        final int ticks = data.getTicks();
        lastDeltaY = deltaY;
        lastDeltaXZ = deltaXZ;
        // a teleport is no move
        final boolean moved = hasPosition && !data.getActionProcessor().isTeleport(newX, newY, newZ);
        deltaX = moved ? newX - x : 0.0;
        deltaY = moved ? newY - y : 0.0;
        deltaZ = moved ? newZ - z : 0.0;
        deltaXZ = Math.hypot(deltaX, deltaZ);
        x = newX;
        y = newY;
        z = newZ;
        hasPosition = true;
        // valid needs a finite position and more than one tick past the value getLastTick returns.
        valid = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && ticks - getLastTick() > 1;

        lastTouchingGround = touchingGround;
        // A solid block within 0.03 below the feet counts as touching ground.
        touchingGround = anySolid(0.0, -0.03, 0.0);
        // Block tops lie on the 1/64 grid. y 64.015625 is 4097/64 and passes; 64.02 is 4097.28/64
        // and does not.
        serverOnGround = Math.abs(y * 64.0 - Math.rint(y * 64.0)) < 1.0E-6;
        // a fall that a block stopped short of gravity, or a step up from the ground
        predictedGround = touchingGround && (deltaY <= 0.0 ? deltaY > (lastDeltaY - 0.08) * 0.98 - 1.0E-3
                : lastTouchingGround && deltaY <= 0.6);
        // The box is grown 0.01 sideways and starts 0.01 above the feet, so the floor under the
        // player is not counted as a wall.
        collidingHorizontally = anySolid(0.01, 0.01, HEIGHT - 0.01);
        inside = scan(0.0, 0.0, HEIGHT);
        // around reaches one block past the box on each side, from one block below the feet to 0.5
        // above the head.
        around = scan(1.0, -1.0, HEIGHT + 0.5);
        inLiquid = inside.contains(Material.WATER) || inside.contains(Material.LAVA) || inside.contains(Material.BUBBLE_COLUMN);
        inWeb = inside.contains(Material.COBWEB);
        // These three probes read only the column under the player's centre, not the whole box.
        lowerBlock = blockAt(y);
        upperBlock = blockAt(y + 1.0);
        blockBelow = blockAt(y - 0.2);
        climbing = BlockUtil.isClimbable(lowerBlock);
        // under is grown 0.3 sideways and spans from a block below the feet to 0.1 above them; it
        // feeds the ice and slime flags.
        final Set<Material> under = scan(0.3, -1.0, 0.1);
        nearIce = under.stream().anyMatch(ICE::contains);

        onSlime = under.contains(Material.SLIME_BLOCK);
        blockAbove = anySolid(0.0, HEIGHT, HEIGHT + 0.5);
        // The reset follows only a move that began on the ground, so the landing move still
        // reports its fall.
        if (lastTouchingGround) {
            fallDistance = 0.0;
        }
        // Only downward moves add to the fall; rising leaves the total as it is.
        if (deltaY < 0.0) {
            fallDistance -= deltaY;
        }
        // A jump means leaving the ground while moving up on this move.
        if (lastTouchingGround && !touchingGround && deltaY > 0.0) {
            jumpTick = ticks;
        }
        // Stamping after the update lets the "since" counters reflect this position.
        stamp();
        final Player player = data.getPlayer();
        // Every position walks all of the world's entities, keeping those within 1.5 horizontally
        // and 2 vertically. The player and their vehicle are excluded.
        nearbyEntities = player.getWorld().getEntities().stream()
                .filter(entity -> entity != player && entity != player.getVehicle())
                .filter(entity -> Math.hypot(entity.getLocation().getX() - x, entity.getLocation().getZ() - z) < 1.5
                        && Math.abs(entity.getLocation().getY() - y) < 2.0)
                .collect(Collectors.toList());
        // Vehicle moves are recorded here too, with the client's last onGround.
        grounds.addLast(new boolean[]{onGround, serverOnGround});
        if (grounds.size() > GROUND_WINDOW) {
            grounds.removeFirst();
        }
    }

    /** Stamps the current tick on every condition that holds at the player's last position. */
    private void stamp() {
        final int ticks = data.getTicks();
        if (touchingGround) {
            groundTick = ticks;
        }
        if (nearIce) {
            iceTick = ticks;
        }
        if (onSlime) {
            slimeTick = ticks;
        }
        if (blockAbove) {
            blockAboveTick = ticks;
        }
        if (around.contains(Material.OAK_TRAPDOOR)) {
            trapdoorTick = ticks;
        }
        if (around.contains(Material.OAK_STAIRS)) {
            stairTick = ticks;
        }
        if (inLiquid) {
            liquidTick = ticks;
        }
        if (collidingHorizontally) {
            collisionTick = ticks;
        }
        if (around.stream().anyMatch(SPECIAL::contains)) {
            exemptTick = ticks;
        }
    }

    /** A block was placed by the player. */
    public void handleBlockPlace() {
        buildTick = data.getTicks();
    }

    /** The types of the blocks that the player's box, grown by expand sideways and spanning minY..maxY above the feet, touches. */
    public Set<Material> scan(final double expand, final double minY, final double maxY) {
        final Set<Material> types = EnumSet.noneOf(Material.class);
        final World world = data.getPlayer().getWorld();
        final double width = HALF_WIDTH + expand;
        // The - 1.0E-7 keeps an edge lying exactly on a boundary out of the next block. At x 0.7
        // with width 0.3, only block 0 is scanned.
        for (int bx = (int) Math.floor(x - width); bx <= (int) Math.floor(x + width - 1.0E-7); bx++) {
            for (int by = (int) Math.floor(y + minY); by <= (int) Math.floor(y + maxY - 1.0E-7); by++) {
                for (int bz = (int) Math.floor(z - width); bz <= (int) Math.floor(z + width - 1.0E-7); bz++) {
                    types.add(world.getBlockAt(bx, by, bz).getType());
                }
            }
        }
        return types;
    }

    private boolean anySolid(final double expand, final double minY, final double maxY) {
        return scan(expand, minY, maxY).stream().anyMatch(Material::isSolid);
    }

    private Material blockAt(final double atY) {
        // The coordinates are floored, not truncated, so negative positions land in the right
        // block.
        return data.getPlayer().getWorld().getBlockAt((int) Math.floor(x), (int) Math.floor(atY), (int) Math.floor(z)).getType();
    }

    /** The blocks under and beside the player. */
    public Set<Material> getAround() {
        return around;
    }

    /** The blocks the player's box is in. */
    public Set<Material> getInside() {
        return inside;
    }

    private int since(final int tick) {
        // Ticks elapsed since the given stamp; 0 means the stamp was set on this tick.
        return data.getTicks() - tick;
    }

    public double getX(final Object... args) {
        return x;
    }

    public double getY(final Object... args) {
        return y;
    }

    public double getZ(final Object... args) {
        return z;
    }

    public double getDeltaX(final Object... args) {
        return deltaX;
    }

    public double getDeltaY(final Object... args) {
        return deltaY;
    }

    public double getDeltaZ(final Object... args) {
        return deltaZ;
    }

    public double getDeltaXZ(final Object... args) {
        return deltaXZ;
    }

    public double getLastDeltaY(final Object... args) {
        return lastDeltaY;
    }

    public double getLastDeltaXZ(final Object... args) {
        return lastDeltaXZ;
    }

    public double getAcceleration(final Object... args) {
        // The change in horizontal speed is taken without its sign, so speeding up and slowing
        // down read alike.
        return Math.abs(deltaXZ - lastDeltaXZ);
    }

    /** Downward movement since the player last touched the ground; the move that lands still holds the fall. */
    public double getFallDistance(final Object... args) {
        return fallDistance;
    }

    /** Ticks since the player last touched the ground. */
    public int getAirTicks(final Object... args) {
        return since(groundTick);
    }

    public int getClimbableTicks(final Object... args) {
        return climbableTicks;
    }

    public int getVehicleTicks(final Object... args) {
        return vehicleTicks;
    }

    public int getJumpTicks(final Object... args) {
        return since(jumpTick);
    }

    public int getBuildTicks(final Object... args) {
        return since(buildTick);
    }

    /** Ticks since a block that changes movement was under or beside the player. */
    public int getExemptTicks(final Object... args) {
        return since(exemptTick);
    }

    public int getSinceIceTicks(final Object... args) {
        return since(iceTick);
    }

    public int getSinceSlimeTicks(final Object... args) {
        return since(slimeTick);
    }

    public int getSinceBlockAboveTicks(final Object... args) {
        return since(blockAboveTick);
    }

    public int getSinceTrapdoorTicks(final Object... args) {
        return since(trapdoorTick);
    }

    public int getSinceStairTicks(final Object... args) {
        return since(stairTick);
    }

    public int getSinceLiquidTicks(final Object... args) {
        return since(liquidTick);
    }

    public int getSinceCollisionTicks(final Object... args) {
        return since(collisionTick);
    }

    /** Tick stamp of the last position the server set. */
    public int getLastTick(final Object... args) {
        return data.getActionProcessor().getSinceTeleportTicks();
    }

    public List<Entity> getNearbyEntities(final Object... args) {
        return nearbyEntities;
    }

    /** The position is finite and not the echo of a position the server just set. */
    public boolean isValid(final Object... args) {
        return valid;
    }

    /** The on-ground flag the client sent. */
    public boolean isOnGround(final Object... args) {
        return onGround;
    }

    /** The feet are on the 1/64 grid that block tops stand on. */
    public boolean isServerOnGround(final Object... args) {
        return serverOnGround;
    }

    /** Touching ground, and the move fell less far than gravity alone would take it (a block stopped it), or stepped up from the ground. */
    public boolean isPredictedGround(final Object... args) {
        return predictedGround;
    }

    public boolean isTouchingGround(final Object... args) {
        return touchingGround;
    }

    public boolean isCollidingHorizontally(final Object... args) {
        return collidingHorizontally;
    }

    public boolean isInLiquid(final Object... args) {
        return inLiquid;
    }

    public boolean isInWeb(final Object... args) {
        return inWeb;
    }

    public boolean isClimbing(final Object... args) {
        return climbing;
    }

    public boolean isNearIce(final Object... args) {
        return nearIce;
    }

    public Material getBlockBelow(final Object... args) {
        return blockBelow;
    }

    public Material getLowerBlock(final Object... args) {
        return lowerBlock;
    }

    public Material getUpperBlock(final Object... args) {
        return upperBlock;
    }

    /** Position packets of the last 20 in which the client claimed ground. */
    public int getClientGroundCount(final Object... args) {
        // This covers vehicle moves as well as position packets, up to GROUND_WINDOW of them.
        return (int) grounds.stream().filter(ground -> ground[0]).count();
    }

    /** Position packets of the last 20 in which the player stood on ground by the server's test. */
    public int getServerGroundCount(final Object... args) {
        return (int) grounds.stream().filter(ground -> ground[1]).count();
    }
}
