/*
 * JUnit tests that check each ExemptType by playing lines on a StandInServer and asking Steve's
 * block processor whether he is in it. start loads the plugin and builds a stone floor, a boat and
 * Steve on the floor, so each test begins from the same world. Each later play continues that
 * state. exempt wraps isInAny with a one-type array, and alerts filters the console to its
 * [Security] lines.
 */
package me.frep.vulcan.spigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import standin.StandInServer;

/** Each exemption turns true in its situation and false outside it, as the plugin's player data tells. */
public class ExemptionsTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final StandInServer server = new StandInServer(new PrintStream(console, true, StandardCharsets.UTF_8));

    @Before
    public void start() throws Exception {
        server.loadPlugin(getClass().getClassLoader());
        play("fill -8 63 -8 8 63 8 STONE", "spawn BOAT 20.5 64 0.5", "join Steve 0.5 64 0.5", "tick 2");
    }

    private void play(final String... lines) {
        server.run(List.of(lines));
    }

    private boolean exempt(final ExemptType type) {
        return VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(server.getPlayer("Steve")).getBlockProcessor()
                .isInAny(new Object[]{new ExemptType[]{type}});
    }

    @Test
    public void blocksAroundThePlayer() {
        assertFalse(exempt(ExemptType.SLIME));
        assertFalse("standing on the ground is not near it", exempt(ExemptType.NEAR_GROUND));
        // Each of the three blocks sits beside the player rather than in the block he stands in,
        // yet each turns its exemption on.
        play("block 1 63 0 SLIME_BLOCK", "block 0 65 1 COBWEB", "block -1 64 0 WATER", "move 0.5 64 0.6");
        assertTrue(exempt(ExemptType.SLIME));
        assertTrue(exempt(ExemptType.WEB));
        assertTrue(exempt(ExemptType.LIQUID));
        assertFalse(exempt(ExemptType.CLIMBABLE));
        // Hovering 0.3 above the floor counts as NEAR_GROUND, where standing on it did not.
        play("move 5.5 64 5.5", "move 5.5 64.3 5.5 air");
        assertTrue(exempt(ExemptType.NEAR_GROUND));
        play("move 5.5 66 5.5 air");
        assertFalse(exempt(ExemptType.SLIME));
        assertFalse(exempt(ExemptType.LIQUID));
        assertFalse(exempt(ExemptType.NEAR_GROUND));
        assertFalse(exempt(ExemptType.CHUNK));
        // A ladder next to the player at 66.1 is enough for CLIMBABLE.
        play("block 6 66 5 LADDER", "move 5.5 66.1 5.5 air");
        assertTrue(exempt(ExemptType.CLIMBABLE));
        // Far past the filled floor, CHUNK turns true, which it was not above the floor.
        play("move 40.5 64 40.5 air");
        assertTrue(exempt(ExemptType.CHUNK));
    }

    @Test
    public void modesEffectsAndVersions() {
        assertFalse(exempt(ExemptType.CREATIVE));
        assertFalse(exempt(ExemptType.FLIGHT));
        assertFalse(exempt(ExemptType.JUMP_BOOST));
        assertFalse(exempt(ExemptType.DEPTH_STRIDER));
        assertFalse(exempt(ExemptType.SERVER_VERSION));
        assertFalse(exempt(ExemptType.CLIENT_VERSION));
        assertFalse(exempt(ExemptType.TPS));
        play("gamemode CREATIVE", "fly on", "effect JUMP 2", "wear DIAMOND_SWORD DEPTH_STRIDER 3", "server-version 1.16.5", "tps 15",
                "flying");
        assertTrue(exempt(ExemptType.CREATIVE));
        assertTrue(exempt(ExemptType.FLIGHT));
        assertTrue(exempt(ExemptType.JUMP_BOOST));
        // JUMP at level 2 gives JUMP_BOOST but not HIGH_JUMP_BOOST.
        assertFalse(exempt(ExemptType.HIGH_JUMP_BOOST));
        assertTrue(exempt(ExemptType.DEPTH_STRIDER));
        assertTrue(exempt(ExemptType.SERVER_VERSION));
        assertTrue(exempt(ExemptType.TPS));
        play("gamemode SURVIVAL", "fly off", "effect JUMP 0", "tick 5");
        assertFalse(exempt(ExemptType.CREATIVE));
        assertTrue("flight stays exempt for a few ticks", exempt(ExemptType.FLIGHT));
        assertFalse(exempt(ExemptType.JUMP_BOOST));
        // Ten more ticks end the grace that kept FLIGHT true after flying stopped.
        play("tick 10");
        assertFalse(exempt(ExemptType.FLIGHT));
        play("join Alex 2.5 64 0.5 version 1.9", "player Alex");
        // Alex is not in creative, so this holds through CLIENT_VERSION for the 1.9 client.
        assertTrue(VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(server.getPlayer("Alex")).getBlockProcessor()
                .isInAny(new Object[]{new ExemptType[]{ExemptType.CREATIVE, ExemptType.CLIENT_VERSION}}));
    }

    @Test
    public void recentEventsLastTheirWindow() {
        assertTrue(exempt(ExemptType.JOINED));
        assertFalse(exempt(ExemptType.TELEPORT));
        // The teleport is caused by an ENDER_PEARL, and the cancelled dig counts as
        // CANCELLED_BREAK, not BLOCK_BREAK.
        play("teleport 2.5 64 2.5 ENDER_PEARL", "place 0 63 3 UP STONE", "dig STOP_DESTROY_BLOCK 3 63 3 cancelled", "ride 1",
                "flying");
        assertTrue(exempt(ExemptType.TELEPORT));
        assertTrue(exempt(ExemptType.ENDER_PEARL));
        assertTrue(exempt(ExemptType.SERVER_POSITION));
        assertTrue(exempt(ExemptType.BLOCK_PLACE));
        assertTrue(exempt(ExemptType.CANCELLED_BREAK));
        assertFalse(exempt(ExemptType.BLOCK_BREAK));
        assertTrue(exempt(ExemptType.VEHICLE));
        assertTrue(exempt(ExemptType.BOAT));
        // After 45 ticks the teleport, place and vehicle windows are over, while JOINED still
        // holds.
        play("dismount", "tick 45");
        assertFalse(exempt(ExemptType.TELEPORT));
        assertFalse(exempt(ExemptType.BLOCK_PLACE));
        assertFalse(exempt(ExemptType.VEHICLE));
        assertTrue(exempt(ExemptType.JOINED));
        play("tick 60");
        assertFalse(exempt(ExemptType.JOINED));
        assertFalse(exempt(ExemptType.LAG_SPIKE));
        // An 800 ms gap before the next flying counts as a lag spike.
        play("wait 800", "flying");
        assertTrue(exempt(ExemptType.LAG_SPIKE));
    }

    /** Rising through the air breaks the movement rules: a survival player is alerted, a creative, flying or teleported one not. */
    @Test
    public void exemptPlayersMoveFreely() {
        // Twenty moves each rise 0.3, six blocks in all, which breaks the flight rules for a
        // player with no exemption.
        final String flight = "repeat 20 moveby 0 0.3 0.1";
        // Each player idles 120 ticks so the join exemption passes before any flight; then
        // Creative and Flyer rise without alert.
        play("join Creative 2.5 64 0.5", "gamemode CREATIVE", "join Flyer 4.5 64 0.5", "allowflight on", "fly on",
                "join Alex -2.5 64 0.5", "player Creative", "tick 120", "player Flyer", "tick 120", "player Alex", "tick 120",
                "player Creative", flight, "player Flyer", flight);
        assertEquals("", alerts());
        play("player Alex", "teleport -2.5 64 -2.5", flight);
        assertEquals("", alerts());
        // Sixty ticks after the second teleport, its exemption is gone and the same rise raises a
        // Flight alert.
        play("teleport -2.5 64 -2.5", "tick 60", flight);
        assertTrue(alerts().contains("Alex failed Flight"));
    }

    private String alerts() {
        // Each kept line gets a trailing newline, so an empty result means no alert was printed.
        return console.toString(StandardCharsets.UTF_8).lines().filter(line -> line.startsWith("[Security]"))
                .reduce("", (a, b) -> a + b + "\n");
    }
}
