/*
 * Runs the plugin end to end on a scripted server and checks the results. Each test loads the
 * plugin through the test class loader, feeds script lines to the server, and reads back
 * everything printed to an in-memory console. Player data is then looked up through the plugin's
 * static instance, so those lookups only work after play has loaded the plugin.
 */
package me.frep.vulcan.spigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import me.frep.vulcan.spigot.check.AbstractCheck;
import org.junit.Test;
import standin.StandInServer;

/** The plugin as a server runs it: loaded from plugin.yml, players joining and playing a script. */
public class PluginTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The console is written and read as UTF-8 in both places, so non-ASCII alert text compares
     * exactly.
     */
    private final StandInServer server = new StandInServer(new PrintStream(console, true, StandardCharsets.UTF_8));

    private String play(final String... lines) throws Exception {
        // JUnit 4 creates a new test object for each test method, so every test loads the plugin
        // into its own fresh server and console.
        server.loadPlugin(getClass().getClassLoader());
        server.run(List.of(lines));
        // Returns all output since the console was created, including anything printed while
        // loading.
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Every check loads for a player and takes a packet of each kind without throwing. */
    @Test
    public void everyCheckTakesEveryKindOfPacket() throws Exception {
        play("fill -4 63 -4 4 63 4 STONE", "spawn ZOMBIE 1.5 64 0.5", "spawn BOAT 3.5 64 0.5", "join Steve 0.5 64 0.5",
                "flying", "move 0.5 64 0.6", "look 10 5", "movelook 0.5 64 0.7 20 5", "swing", "attack 1", "interact 1",
                "dig START_DESTROY_BLOCK 1 63 0", "dig STOP_DESTROY_BLOCK 1 63 0", "place 0 63 2 UP STONE", "use",
                "slot 3", "action START_SNEAKING", "command OPEN_INVENTORY_ACHIEVEMENT", "keepalive 7", "transaction -1",
                "windowclick", "closewindow", "tabcomplete /he", "ride 2", "steer 0.5 0.98", "vehiclemove 3.5 64 0.9",
                "dismount", "tick 40");
        final PlayerData data = VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(server.getPlayer("Steve"));
        final List<Class<?>> types = data.getChecks().stream().map(AbstractCheck::getClass).distinct().collect(Collectors.toList());
        // Expecting 110 distinct check classes and also 110 check instances means no check class
        // is registered twice.
        assertEquals(110, types.size());
        assertEquals(110, data.getChecks().size());
    }

    /** A player clicking faster than the configured maximum is alerted; on quitting their data is dropped. */
    @Test
    public void cheatRaisesAlertAndQuitDropsData() throws Exception {
        // The script grants Steve the alerts permission, waits five ticks, then sends 21 rounds of
        // two swings followed by one flying packet.
        final String output = play("fill -4 63 -4 4 63 4 STONE", "join Steve 0.5 64 0.5", "op security.alerts", "tick 5",
                "repeat 21 swing 2; flying");
        assertTrue(output, output.contains("[Security] Steve failed Auto Clicker (Type A) x1 | 40.0"));
        // The same alert must reach both the console and the permitted player's own messages.
        assertTrue(server.getPlayer("Steve").getMessages().contains("[Security] Steve failed Auto Clicker (Type A) x1 | 40.0"));
        // Kept before quitting, so the lookup afterwards uses the same Player object.
        final var steve = server.getPlayer("Steve");
        // Runs on the server already loaded by play, without loading the plugin again.
        server.run(List.of("quit"));
        assertNull(VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(steve));
    }
}
