package me.frep.vulcan.spigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.Test;
import standin.StandInServer;

/** The player checks: each flags its cheat played through the server stand-in, none flags plain play; and their rules. */
public class PlayerChecksTest {

    /** A stone floor, a player on it, and time for the join exemption to pass. */
    private static final List<String> FLOOR = List.of("fill -20 63 -20 20 63 20 STONE", "join Steve 0.5 64 0.5", "tick 110");
    /** A stone platform ending at x = 0 for bridging east. */
    private static final List<String> PLATFORM = List.of("fill -10 63 -3 0 63 3 STONE", "join Steve -0.5 64 0.5", "tick 110");
    /**
     * The trailing space keeps the match to whole category names followed by their type.
     */
    private static final String FAMILY = "failed (Bad Packets|Baritone|Blink|Ground Spoof|Hacked Client|Improbable|Interact|Invalid"
            + "|Ping Spoof|Scaffold) ";

    private StandInServer server;

    /** Plays the lines on a new server and returns what its console showed. */
    private String play(final List<String> start, final String... lines) throws Exception {
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        // A fresh server for every play. The field keeps the last one so data() reads the player
        // just played.
        server = new StandInServer(new PrintStream(console, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        server.run(start);
        server.run(List.of(lines));
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Plays the cheat on the floor and asserts each named check (e.g. "Bad Packets (Type C") alerted. */
    private void assertFlags(final String[] checks, final String... cheat) throws Exception {
        final String output = play(FLOOR, cheat);
        for (final String check : checks) {
            // The closing parenthesis is added here, so each check string matches only its exact
            // type.
            assertTrue(check + ":\n" + output, output.contains("Steve failed " + check + ")"));
        }
    }

    private void assertFlags(final String check, final String... cheat) throws Exception {
        assertFlags(new String[]{check}, cheat);
    }

    /** The player bridges east over the platform's edge, moving step between blocks, each block followed by the given lines. */
    private void assertBridgingFlags(final char type, final double step, final String first, final IntFunction<List<String>> after)
            throws Exception {
        final String output = bridge(step, first, after);
        assertTrue(type + ":\n" + output, output.contains("Steve failed Scaffold (Type " + type + ")"));
    }

    /** Plays the bridging and returns what the console showed. */
    private String bridge(final double step, final String first, final IntFunction<List<String>> after) throws Exception {
        final List<String> lines = new ArrayList<>(List.of(first));
        for (int i = 0; i < 10; i++) {
            // Positions step by the given amount from 0.5, e.g. 0.5000, 0.7158, 0.9316 for a step
            // of 0.2158.
            lines.add(String.format("move %.4f 64 0.5", 0.5 + step * i));
            // Placed against the east face of block i, so the new block lands at i + 1 under the
            // player's path.
            lines.add("place " + i + " 63 0 EAST STONE");
            lines.addAll(after.apply(i));
        }
        return play(PLATFORM, lines.toArray(new String[0]));
    }

    private PlayerData data() {
        return VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(server.getPlayer("Steve"));
    }

    @Test
    public void badPackets() throws Exception {
        // A pitch of 95 is past the ±90 range.
        assertFlags("Bad Packets (Type C", "look 0 95");
        assertFlags("Bad Packets (Type D", "command PERFORM_RESPAWN");
        assertFlags("Bad Packets (Type E", "swing", "attack Steve");
        assertFlags("Bad Packets (Type F", "steer 0.5 3.0");
        assertFlags("Bad Packets (Type G", "slot 3", "slot 3");
        assertFlags("Bad Packets (Type H", "spawn ZOMBIE 1.5 64 0.5", "attack 2");
        assertFlags("Bad Packets (Type I", "spawn ZOMBIE 1.5 64 0.5", "swing", "action START_SPRINTING", "attack 2");
        assertFlags("Bad Packets (Type J", "slot 3", "place 1 63 0 UP STONE");
        assertFlags("Bad Packets (Type K", "repeat 8 action START_SNEAKING; action STOP_SNEAKING; flying");
        assertFlags("Bad Packets (Type R", "repeat 4 post slot 3; flying; post slot 4; flying");
        assertFlags("Bad Packets (Type S", "repeat 8 look 10 5");
        assertFlags("Bad Packets (Type T", "keepalive 5", "keepalive 5");
        assertFlags("Bad Packets (Type U", "keepalive 0");
        assertFlags("Bad Packets (Type V", "repeat 8 steer 0 0.5; flying");
        assertFlags("Bad Packets (Type W", "repeat 8 moveby 0.2158 0 0; post windowclick");
        assertFlags("Bad Packets (Type X", "repeat 8 flying; post swing");
        assertFlags("Bad Packets (Type Y", "move NaN 64 0.5");
    }

    /** Baritone-like: level, sideways rotations right after each block it breaks. */
    @Test
    public void baritone() throws Exception {
        assertFlags("Baritone (Type B", "repeat 2 dig STOP_DESTROY_BLOCK 2 63 2; look 100 0; look 101 0; look 102 0; look 103 0");
    }

    /** The client holds its flying packets for a second while it answers the transactions. */
    @Test
    public void blink() throws Exception {
        assertFlags("Blink (Type A", "reply 400", "tick 40", "wait 1000", "flying");
    }

    /** The client claims ground on moves that fall faster than gravity, and all the way down off a pillar (no fall). */
    @Test
    public void groundSpoof() throws Exception {
        assertFlags("Ground Spoof (Type B", "repeat 7 move 0.5 65 0.5 air; move 0.5 64 0.5 ground");
        final List<String> noFall = new ArrayList<>(List.of("fill 0 64 0 0 66 0 STONE"));
        for (int fall = 0; fall < 6; fall++) {
            // The 45 ticks let the teleport exemption lapse before each fall.
            noFall.addAll(List.of("teleport 0.5 67 0.5", "tick 45"));
            double y = 67.0;
            double motion = 0.0;
            for (int tick = 1; y > 64.0; tick++) {
                // Vanilla gravity: -0.0784 on the first tick, then each step is the last one less
                // 0.08, times 0.98. The height stops at the floor at 64.
                motion = (motion - 0.08) * 0.98;
                y = Math.max(64.0, y + motion);
                // x moves 0.2 per tick up to 1.9, carrying the player off the one-block pillar
                // while every move claims ground.
                noFall.add(String.format("move %.3f %.5f 0.5 ground", Math.min(0.5 + 0.2 * tick, 1.9), y));
            }
        }
        assertFlags(new String[]{"Ground Spoof (Type A", "Ground Spoof (Type C"}, noFall.toArray(new String[0]));
        // With the floor under x -8 to -3 removed, the 25 moves of -0.17 walk from 0.5 to -3.75
        // over air while claiming ground.
        assertFlags("Ground Spoof (Type B", "fill -8 63 -3 -3 63 3 AIR", "repeat 25 moveby -0.17 0 0 ground");
        // up half-block steps (slabs on blocks), claiming ground as a vanilla client does: no alert
        final List<String> steps = new ArrayList<>(List.of("fill 0 63 0 0 63 9 STONE", "join Steve 0.5 64 0.5", "tick 110"));
        for (int step = 1; step <= 8; step++) {
            // The column grows one block every two steps. Odd steps get a slab on top, so each z
            // rises half a block.
            steps.add("fill 0 64 " + step + " 0 " + (63 + step / 2) + " " + step + " STONE");
            if (step % 2 == 1) {
                steps.add("block 0 " + (64 + step / 2) + " " + step + " OAK_SLAB");
            }
        }
        for (int move = 1; move < 37; move++) {
            final double z = 0.5 + 0.2213 * move;
            // Adding 0.3 (half the player's width) lets the feet take the next step's height once
            // the hitbox edge reaches it. Heights stop at eight steps, y 68.
            steps.add("move 0.5 " + (64.0 + Math.min((int) (z + 0.3), 8) * 0.5) + " " + z + " ground");
        }
        final String output = play(steps);
        assertFalse(output, output.contains(" failed "));
    }

    @Test
    public void hackedClient() throws Exception {
        assertFlags("Hacked Client (Type A", "tabcomplete /he");
    }

    /** Many combat and auto-clicker violations, then an attack; many movement and player violations, then a move. */
    @Test
    public void improbable() throws Exception {
        assertFlags(new String[]{"Improbable (Type A", "Improbable (Type D"}, "spawn ZOMBIE 1.5 64 0.5", "repeat 60 swing 2; flying",
                "attack 2");
        assertFlags(new String[]{"Improbable (Type B", "Improbable (Type C"}, "repeat 100 moveby 0 0 4");
    }

    /** Places and digs from too far without swinging, places against water and against air. */
    @Test
    public void interact() throws Exception {
        assertFlags(new String[]{"Interact (Type A", "Interact (Type B", "Interact (Type C", "Interact (Type D", "Interact (Type E"},
                "block 2 63 0 WATER", "place 2 63 0 UP STONE", "place 2 66 0 UP STONE",
                "repeat 7 place 8 63 0 UP STONE; dig START_DESTROY_BLOCK 9 63 0; flying");
    }

    @Test
    public void invalid() throws Exception {
        assertFlags("Invalid (Type A", "move 0.5 65 0.5 air", "repeat 8 moveby 0 -0.0000000005 0 air");
        assertFlags("Invalid (Type B", "fill 1 64 0 1 70 0 LADDER", "move 1.5 65 0.5 ground", "action START_SNEAKING",
                "repeat 14 moveby 0 -0.05 0 ground");
        assertFlags(new String[]{"Invalid (Type C", "Invalid (Type F"}, "move 0.5 400 0.5 air");
        final List<String> turning = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // x advances 0.2 per move while the yaw turns 20 degrees each time.
            turning.add(String.format("movelook %.1f 64 0.5 %d 0", 0.5 + 0.2 * i, 20 * i));
        }
        assertFlags("Invalid (Type D", turning.toArray(new String[0]));
        assertFlags("Invalid (Type E", "moveby 4 0 0");
    }

    /** Answers no keep-alive for a minute while the transactions take 100 ms; answers keep-alives after 1.5 s. */
    @Test
    public void pingSpoof() throws Exception {
        // 1210 ticks is just over a minute at 20 ticks a second. Transactions are answered in 100
        // ms, while keep-alives are never answered.
        assertTrue(play(List.of("fill -20 63 -20 20 63 20 STONE", "reply 100", "reply none keepalive", "join Steve 0.5 64 0.5"),
                "tick 1210").contains("Steve failed Ping Spoof (Type B)"));
        assertFlags("Ping Spoof (Type C", "reply 1500", "tick 50");
    }

    @Test
    public void scaffold() throws Exception {
        assertTrue(play(PLATFORM, "place 0 63 0 DOWN").contains("Steve failed Scaffold (Type A)"));
        assertTrue(play(PLATFORM, "move 0.5 64 0.5", "place 0 63 0 EAST STONE", "flying", "place 1 63 0 SELF STONE")
                .contains("Steve failed Scaffold (Type B)"));
        assertBridgingFlags('C', 0.2158, "action START_SPRINTING", i -> List.of("flying"));
        assertBridgingFlags('D', 0.2158, "look 0 60", i -> List.of(smoothPitch(2 * i + 1), smoothPitch(2 * i + 2)));
        // Between blocks the yaw snaps by 120 degrees and then turns by 1.
        assertBridgingFlags('E', 0.2158, "look 0 80", i -> List.of("look " + (121 * i + 120) + " 80", "look " + (121 * i + 121) + " 80"));
        assertBridgingFlags('F', 0.2158, "look 0 20", i -> List.of("flying"));
        // A step of 0.0005 is placing block after block while hardly moving.
        assertBridgingFlags('G', 0.0005, "look 0 80", i -> List.of());
        // Yaw and pitch both change on every block. With the pitch held, as below, Type H stays
        // quiet.
        assertBridgingFlags('H', 0.2158, "look 0 80", i -> List.of("look " + (-10 - i) + " " + (80 - i)));
        final String steadyPitch = bridge(0.2158, "look 0 80", i -> List.of("look " + (-10 - i) + " 80"));
        assertFalse(steadyPitch, steadyPitch.contains("Scaffold (Type H)"));
        // The turn of 170 degrees comes right before the placement.
        assertTrue(play(PLATFORM, "movelook -0.2 64 0.5 0 80", "movelook 0.0 64 0.5 0 80", "movelook 0.2 64 0.5 170 60",
                "place 0 63 0 EAST STONE").contains("Steve failed Scaffold (Type I)"));
    }

    /** A look whose pitch steps grow smoothly, off any mouse sensitivity's step. */
    private static String smoothPitch(final int k) {
        // k = 1 gives 60.1410 and k = 2 gives 60.3040. Each step is 0.022 larger than the one
        // before.
        return String.format("look 0 %.4f", 60 + 0.13 * k + 0.011 * k * k);
    }

    /** Walking, sprinting, a jump, slots, the inventory, digging, building, bridging slowly, keep-alives answered: no alert. */
    @Test
    public void plainPlay() throws Exception {
        final List<String> script;
        try (InputStream in = getClass().getResourceAsStream("/scripts/player/plain.script")) {
            script = List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        }
        final String output = play(script);
        assertFalse(output, output.matches("(?s).*" + FAMILY + ".*"));
    }

    /** Keep-alive and transaction ping, ping ticks, ticks since the last answer, the answer expected next. */
    @Test
    public void connectionRules() throws Exception {
        play(FLOOR, "reply 120", "tick 35");
        final ConnectionProcessor connection = data().getConnectionProcessor();
        // 120 ms answers give a ping of 120 ms and 2 whole ticks of 50 ms.
        assertEquals(120, connection.getPing());
        assertEquals(120, connection.getTransactionPing());
        assertEquals(2, connection.getPingTicks());
        assertEquals(1, connection.getTicksSinceTransaction());
        // Transaction ids count down by one per tick, so the id expected next is the negative of
        // the tick it was sent on.
        assertEquals(-(data().getTicks() - 2), connection.getTransactionId());
        server.run(List.of("reply none", "tick 6"));
        assertEquals(4, connection.getTicksSinceTransaction());
        final int expected = connection.getTransactionId();
        // An answer to an older id leaves the expected id as it is. Answering the expected one
        // moves it to the next id down.
        server.run(List.of("transaction " + (expected - 2), "flying"));
        assertEquals(expected, connection.getTransactionId());
        server.run(List.of("transaction " + expected, "flying"));
        assertEquals(expected - 1, connection.getTransactionId());
    }

    /** Sprinting ticks; slot, action, place and dig count for the tick they came in. */
    @Test
    public void actionRules() throws Exception {
        play(FLOOR, "action START_SPRINTING", "tick 4", "slot 2");
        final ActionProcessor action = data().getActionProcessor();
        assertEquals(4, action.getSprintingTicks());
        assertTrue(action.isSendingSlot());
        // Slot and action flags hold for the tick the packet came in and clear on the next flying
        // packet.
        assertFalse(action.isSendingAction());
        server.run(List.of("action STOP_SPRINTING", "place 1 63 0 UP STONE", "dig START_DESTROY_BLOCK 2 63 0"));
        assertTrue(action.isSendingAction() && action.isSendingSlot() && action.isPlacing() && action.isDigging());
        server.run(List.of("flying"));
        assertFalse(action.isSendingAction() || action.isSendingSlot() || action.isPlacing() || action.isDigging());
        // Stopping the sprint resets the sprinting ticks.
        assertEquals(0, action.getSprintingTicks());
    }

    /** Violations summed per category; the join time is the first packet's; the fall is held on the landing move. */
    @Test
    public void playerDataRules() throws Exception {
        play(FLOOR, "look 0 95", "look 0 96", "repeat 21 swing 2; flying");
        final PlayerData data = data();
        // The two Bad Packets (Type C) violations come from the pitches of 95 and 96.
        assertEquals(2, data.computeC());
        assertEquals(0, data.computeB());
        assertTrue(data.computeD() > 0);
        assertEquals(data.computeD(), data.computeA());
        // The join time is the first packet's, so ticks - 1 ticks of 50 ms have passed since it.
        assertEquals(50L * (data.getTicks() - 1), data.getCurrentTime() - data.getJoinTime());
        server.run(List.of("move 0.5 66 0.5 air", "move 0.5 65 0.5 air", "move 0.5 64 0.5"));
        // A fall from 66 to 64 is held on the landing move and cleared on the next move.
        assertEquals(2.0, data.getPositionProcessor().getFallDistance(), 1.0E-9);
        server.run(List.of("moveby 0.1 0 0"));
        assertEquals(0.0, data.getPositionProcessor().getFallDistance(), 0.0);
    }

    /** Bridging is a block placed at the level under the feet against the side of another; exempt and placeable types. */
    @Test
    public void placementRules() throws Exception {
        play(PLATFORM, "move 0.5 64 0.5");
        final World world = server.getPlayer("Steve").getWorld();
        // The block placed comes first, the one it is against second. Placing beside the block
        // under the feet is bridging. Placing on top of it, or at a lower level, is not.
        assertTrue(BlockUtil.isBridging(new BlockPlaceEvent(world.getBlockAt(1, 63, 0), world.getBlockAt(0, 63, 0),
                server.getPlayer("Steve"))));
        assertFalse(BlockUtil.isBridging(new BlockPlaceEvent(world.getBlockAt(0, 64, 0), world.getBlockAt(0, 63, 0),
                server.getPlayer("Steve"))));
        assertFalse(BlockUtil.isBridging(new BlockPlaceEvent(world.getBlockAt(1, 62, 0), world.getBlockAt(1, 63, 0),
                server.getPlayer("Steve"))));
        assertTrue(BlockUtil.isExemptBlock(Material.TORCH) && !BlockUtil.isExemptBlock(Material.STONE));
        assertTrue(BlockUtil.isPlaceable(Material.LILY_PAD) && !BlockUtil.isPlaceable(Material.STONE));
    }
}
