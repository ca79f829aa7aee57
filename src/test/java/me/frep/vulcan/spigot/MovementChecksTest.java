/*
 * JUnit tests that play lines on a StandInServer, then check that named movement checks alerted,
 * that plain play raised none, and that the position, action and movement processors hold the
 * values those checks read. play loads the plugin, runs the lines and returns the whole console.
 * assertAlerts reads a script from /scripts/movement and looks for each check's alert against
 * Steve. Processor reads go through steve, so Steve must have joined in an earlier run; later
 * server.run calls continue the same world.
 */
package me.frep.vulcan.spigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.bukkit.Material;
import org.junit.Test;
import standin.StandInServer;

/** The movement checks alert on the cheats they name and stay quiet on plain play; the processor rules they rest on. */
public class MovementChecksTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final StandInServer server = new StandInServer(new PrintStream(console, true, StandardCharsets.UTF_8));

    private String play(final String... lines) throws Exception {
        server.loadPlugin(getClass().getClassLoader());
        server.run(List.of(lines));
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Plays scripts/movement/NAME.script and asserts that each check named alerted. */
    private void assertAlerts(final String script, final String... checks) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/scripts/movement/" + script + ".script")) {
            // The whole script file is split on newlines and played as a single run.
            final String output = play(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
            for (final String check : checks) {
                // Matching on "Steve failed" ignores alerts against any other player the script
                // may add.
                assertTrue(check + " in\n" + output, output.contains("Steve failed " + check));
            }
        }
    }

    private PlayerData steve() {
        return VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(server.getPlayer("Steve"));
    }

    /** Entity Speed (disabled) runs on the same vehicle moves. */
    @Test
    public void boatFly() throws Exception {
        assertAlerts("boatfly", "Boat Fly (Type A)", "Boat Fly (Type B)");
    }

    @Test
    public void elytra() throws Exception {
        assertAlerts("elytra", "Elytra (Type A)", "Elytra (Type B)");
    }

    @Test
    public void fastClimb() throws Exception {
        assertAlerts("fastclimb", "Fast Climb (Type A)");
    }

    @Test
    public void flight() throws Exception {
        assertAlerts("flight", "Flight (Type A)", "Flight (Type B)", "Flight (Type D)", "Flight (Type E)");
    }

    @Test
    public void jesus() throws Exception {
        assertAlerts("jesus", "Jesus (Type A)", "Jesus (Type B)", "Jesus (Type C)", "Jesus (Type D)", "Jesus (Type E)");
    }

    @Test
    public void jump() throws Exception {
        assertAlerts("jump", "Jump (Type B)");
    }

    @Test
    public void motion() throws Exception {
        assertAlerts("motion", "Motion (Type A)", "Motion (Type B)", "Motion (Type C)", "Motion (Type D)", "Motion (Type E)",
                "Motion (Type F)", "Motion (Type G)");
    }

    @Test
    public void noSlow() throws Exception {
        assertAlerts("noslow", "No Slow (Type A)", "No Slow (Type B)", "No Slow (Type C)");
    }

    @Test
    public void speed() throws Exception {
        assertAlerts("speed", "Speed (Type A)", "Speed (Type C)");
    }

    @Test
    public void sprint() throws Exception {
        assertAlerts("sprint", "Sprint (Type C)");
    }

    @Test
    public void step() throws Exception {
        assertAlerts("step", "Step (Type A)");
    }

    /** Walking, sprinting, blocking, jumping, falling, climbing and swimming with vanilla physics: no check alerts. */
    @Test
    public void plainPlayRaisesNoAlert() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/scripts/movement/plain.script")) {
            final String output = play(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
            // " failed " with spaces matches an alert line from any check.
            assertFalse(output, output.contains(" failed "));
            // More than 500 ticks shows the script ran long enough for the checks to judge it.
            assertTrue(steve().getTicks() > 500);
        }
    }

    /** Ground, air and jump ticks, deltas and fall distance follow the moves; standing still keeps the ground. */
    @Test
    public void positionFollowsMovesAndGround() throws Exception {
        // Thirty ticks on the floor settle the player on ground, so air ticks start at 0.
        play("fill -4 63 -4 4 63 4 STONE", "join Steve 0.5 64 0.5", "tick 30");
        final PositionProcessor position = steve().getPositionProcessor();
        assertTrue(position.isOnGround() && position.isServerOnGround() && position.isTouchingGround());
        assertEquals(0, position.getAirTicks());
        server.run(List.of("walk 1 still jump"));
        // The jump's first upward delta is 0.42 as a float, widened to double.
        assertEquals(0.41999998688697815, position.getDeltaY(), 1.0E-12);
        assertEquals(1, position.getAirTicks());
        // On the jump move, jump ticks still read 0 while air ticks already count 1.
        assertEquals(0, position.getJumpTicks());
        assertFalse(position.isOnGround() || position.isServerOnGround() || position.isTouchingGround());
        server.run(List.of("walk 6 still", "tick 2"));
        // Air ticks are 1 + 6 + 2 = 9. The last delta, -0.0784, is (0 - 0.08) × 0.98, one gravity
        // step from the previous delta of 0. That single step is the whole fall distance so far.
        assertEquals(-0.0784000015258789, position.getDeltaY(), 1.0E-12);
        assertEquals(0.0, position.getLastDeltaY(), 0.0);
        assertEquals(9, position.getAirTicks());
        assertEquals(0.0784000015258789, position.getFallDistance(), 1.0E-12);
    }

    /** The ticks-since counters stamp every tick the condition holds; blocks at the feet, head and below; liquid, web, climbing. */
    @Test
    public void blocksAroundThePlayer() throws Exception {
        // Ice floor, a water column at 3, 64 to 66, 3, a cobweb at -3, 64, -3, and ladders at 0,
        // 64 to 65, 3.
        play("fill -4 63 -4 4 63 4 ICE", "fill 3 64 3 3 66 3 WATER", "block -3 64 -3 COBWEB", "fill 0 64 3 0 65 3 LADDER",
                "join Steve 0.5 64 0.5", "tick 20");
        final PositionProcessor position = steve().getPositionProcessor();
        // A count of 0 ticks since ice shows the counter is stamped on each tick the player stands
        // near ice.
        assertEquals(0, position.getSinceIceTicks());
        assertTrue(position.isNearIce());
        // Moving into the ladder column and then 4 ticks gives 5 climbable ticks: the move plus
        // the four ticks.
        server.run(List.of("move 0.5 64 3.5", "tick 4"));
        assertTrue(position.isClimbing());
        assertEquals(5, position.getClimbableTicks());
        assertEquals(Material.LADDER, position.getLowerBlock());
        assertEquals(Material.LADDER, position.getUpperBlock());
        assertEquals(Material.ICE, position.getBlockBelow());
        // Half a block up inside the water column, the block below is water too.
        server.run(List.of("move 3.5 64.5 3.5 air"));
        assertTrue(position.isInLiquid());
        assertEquals(Material.WATER, position.getBlockBelow());
        server.run(List.of("move -2.5 64 -2.5", "tick 2"));
        assertTrue(position.isInWeb());
        // Three ticks since liquid: the move out of the water plus two ticks.
        assertEquals(3, position.getSinceLiquidTicks());
    }

    /** GroundSpoofC's counters: ground claimed by the client and ground by the server's test over the last 20 moves. */
    @Test
    public void groundClaimsAgainstServerGround() throws Exception {
        // The client claims ground on 9 moves, the server finds it on 6. The three rising moves
        // claimed as ground count only on the client side.
        play("fill -4 63 -4 4 63 4 STONE", "join Steve 0.5 64 0.5", "repeat 5 moveby 0 0 0.1", "repeat 3 moveby 0 0.3 0 ground");
        final PositionProcessor position = steve().getPositionProcessor();
        assertEquals(9, position.getClientGroundCount());
        assertEquals(6, position.getServerGroundCount());
        // Twenty air moves fill the 20-move window, so both counts fall to 0.
        server.run(List.of("repeat 20 moveby 0 0 0.1 air"));
        assertEquals(0, position.getClientGroundCount());
        assertEquals(0, position.getServerGroundCount());
    }

    /** Sprint ticks, blocking, teleports until confirmed, the tick a velocity was taken, ticks since damage. */
    @Test
    public void actionsTeleportsVelocityAndDamage() throws Exception {
        // Six sprinting moves give 6 sprint ticks; using a held sword both blocks and counts as
        // placing.
        play("fill -4 63 -4 4 63 4 STONE", "join Steve 0.5 64 0.5", "item DIAMOND_SWORD", "tick 5", "walk 6 sprint", "use");
        final PlayerData data = steve();
        final ActionProcessor actions = data.getActionProcessor();
        assertEquals(6, actions.getSprintingTicks());
        assertTrue(actions.isBlocking() && actions.isPlacing());
        // Releasing the item ends blocking and walking without sprint ends sprinting; then fall
        // damage and a velocity are taken.
        server.run(List.of("dig RELEASE_USE_ITEM", "walk 1", "damage FALL", "velocity 0 0.4 0", "tick 1"));
        assertFalse(actions.isBlocking() || actions.isSprinting());
        final int velocityTick = data.getTicks();
        server.run(List.of("tick 3"));
        // Three ticks later, the last action tick still equals the tick the velocity was taken.
        assertEquals(velocityTick, actions.getLastActionTick());
        assertEquals(3, actions.getTicksSinceAction());
        assertEquals(4, data.getTickProcessor().getTicks());
        server.run(List.of("teleport 0.5 64 2.5"));
        // Right after the teleport the position is not valid, and its last tick is one behind the
        // player's ticks.
        assertFalse(actions.isTeleporting() || data.getPositionProcessor().isValid());
        assertEquals(data.getTicks() - 1, data.getPositionProcessor().getLastTick());
        // The first move after the teleport makes the position valid again.
        server.run(List.of("moveby 0 0 0.1"));
        assertTrue(data.getPositionProcessor().isValid());
    }

    /** MotionF's reading: the angle (radians) between moving and facing, and how far the moving direction turned (degrees). */
    @Test
    public void movementAngleAndTurn() throws Exception {
        // Facing yaw 90 while moving along +z puts 90 degrees between facing and moving, π/2 in
        // radians. The same direction twice gives 0 turn.
        play("fill -4 63 -4 4 63 4 STONE", "join Steve 0.5 64 0.5", "look 90 0", "moveby 0 0 0.3", "moveby 0 0 0.3");
        final MovementProcessor movement = steve().getMovement();
        assertEquals(Math.PI / 2, movement.getSpeed(), 1.0E-6);
        assertEquals(0.0, movement.getFriction(), 1.0E-6);
        // Moving along -x lines up with yaw 90, so the angle drops to 0, and the moving direction
        // turned 90 degrees.
        server.run(List.of("moveby -0.3 0 0"));
        assertEquals(0.0, movement.getSpeed(), 1.0E-6);
        assertEquals(90.0, movement.getFriction(), 1.0E-4);
    }

    /** Riding: vehicle ticks count flying packets in the vehicle; vehicle moves give the deltas. */
    @Test
    public void vehicleMoves() throws Exception {
        // Steve rides the boat at the join spot. Three ticks give 3 vehicle ticks, and the vehicle
        // moves give the deltas.
        play("fill -4 63 -4 4 63 4 STONE", "spawn BOAT 0.5 64 0.5", "join Steve 0.5 64 0.5", "ride 1", "tick 3",
                "vehiclemoveby 0 0 0.5", "vehiclemoveby 0 0.25 0.5");
        final PositionProcessor position = steve().getPositionProcessor();
        assertEquals(3, position.getVehicleTicks());
        assertEquals(0.5, position.getDeltaXZ(), 1.0E-9);
        assertEquals(0.25, position.getDeltaY(), 1.0E-9);
        // The previous vehicle move was flat, so the last deltaY is 0.
        assertEquals(0.0, position.getLastDeltaY(), 1.0E-9);
        // After dismounting, the next flying resets the vehicle ticks to 0.
        server.run(List.of("dismount", "flying"));
        assertEquals(0, position.getVehicleTicks());
    }
}
