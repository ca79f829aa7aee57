/*
 * JUnit tests that play scripted lines on a StandInServer and read its console to see which combat
 * checks alert and what the combat processors hold. play loads the plugin, runs a script from
 * /scripts/combat when one is named, then the extra lines, and returns the whole console. Later
 * server.run calls continue the same world and players. Processor values come from the plugin's
 * player data through data, so a player must have joined before it is called.
 */
package me.frep.vulcan.spigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import standin.StandInServer;

/** The combat checks through the server stand-in: each alerts on the cheat it names, none on plain fighting. */
public class CombatChecksTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final StandInServer server = new StandInServer(new PrintStream(console, true, StandardCharsets.UTF_8));

    /** Plays scripts/combat/NAME.script (when a name is given), then the lines; returns the console. */
    private String play(final String script, final String... lines) throws Exception {
        // Loading the plugin first makes VulcanPlugin.INSTANCE and its player data manager exist
        // before any line runs.
        server.loadPlugin(getClass().getClassLoader());
        if (script != null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    getClass().getResourceAsStream("/scripts/combat/" + script + ".script"), StandardCharsets.UTF_8))) {
                // The script runs as one batch before the extra lines, so the extra lines start
                // from the state the script left.
                server.run(in.lines().collect(Collectors.toList()));
            }
        }
        server.run(List.of(lines));
        return console.toString(StandardCharsets.UTF_8);
    }

    private static void assertAlerts(final String output, final String... alerts) {
        for (final String alert : alerts) {
            // The failure message carries the whole console, so a missing alert can be traced
            // against what was printed instead.
            assertTrue(alert + " in\n" + output, output.contains("[Security] " + alert));
        }
    }

    private PlayerData data(final String name) {
        return VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(server.getPlayer(name));
    }

    @Test
    public void aimChecksAlertOnCheatedRotations() throws Exception {
        assertAlerts(play("aim"), "AimG failed Aim (Type G)", "AimH failed Aim (Type H)", "AimS failed Aim (Type S)",
                "AimT failed Aim (Type T)");
    }

    @Test
    public void autoBlockChecksAlertOnAttacksWhileUsingAnItem() throws Exception {
        assertAlerts(play("autoblock"), "BlockA failed Auto Block (Type A)", "BlockB failed Auto Block (Type B)",
                "BlockC failed Auto Block (Type C)");
    }

    @Test
    public void autoClickerChecksAlertOnMachineClicking() throws Exception {
        final String output = play("autoclicker");
        // Human must stay quiet on Type B while ClickB trips it, so the check tells the two click
        // patterns in one script apart.
        assertFalse(output, output.contains("Human failed Auto Clicker (Type B)"));
        assertAlerts(output, "ClickA failed Auto Clicker (Type A)", "ClickB failed Auto Clicker (Type B)",
                "ClickB failed Auto Clicker (Type C)", "ClickD failed Auto Clicker (Type D)", "ClickB failed Auto Clicker (Type E)",
                "ClickB failed Auto Clicker (Type F)", "ClickT failed Auto Clicker (Type T)", "ClickU failed Auto Clicker (Type U)");
    }

    @Test
    public void hitboxCheckAlertsOnHittingWhatIsBehind() throws Exception {
        assertAlerts(play("hitbox"), "HitboxB failed Hitbox (Type B)");
    }

    @Test
    public void killAuraChecksAlertOnAuraHits() throws Exception {
        final String output = play("killaura");
        assertAlerts(output, "AuraD failed Kill Aura (Type D)", "AuraE failed Kill Aura (Type E)", "AuraF failed Kill Aura (Type F)",
                "AuraG failed Kill Aura (Type G)", "AuraH failed Kill Aura (Type H)", "AuraI failed Kill Aura (Type I)",
                "AuraJK failed Kill Aura (Type J)", "AuraJK failed Kill Aura (Type K)");
        assertFalse(output, output.contains("Fighter failed Kill Aura (Type F)"));
        // The Type G alert ending in x1 is printed right before the server's line that AuraG's
        // window was closed, which ties the first alert to that point in the script.
        assertTrue(output, output.contains("(Type G) x1\n[Server] AuraG's window was closed"));
    }

    @Test
    public void velocityChecksAlertOnIgnoredKnockback() throws Exception {
        assertAlerts(play("velocity"), "VelocityA failed Velocity (Type A)", "VelocityBCD failed Velocity (Type B)",
                "VelocityBCD failed Velocity (Type C)", "VelocityBCD failed Velocity (Type D)", "Victim failed Velocity (Type E)",
                "VelocityH failed Velocity (Type H)");
    }

    /**
     * Plain fighting raises no combat alert, though the aim checks had a sensitivity and the knockback was confirmed; nor
     * does hitting a zombie while turning with the cinematic camera (the yaw speeding up, the pitch slowing down).
     */
    @Test
    public void plainFightingRaisesNoCombatAlert() throws Exception {
        final List<String> cinematic = new ArrayList<>(List.of("spawn ZOMBIE 4.5 64 3.5", "join Cam 4.5 64 0.5", "tick 2"));
        for (int i = 0; i < 90; i++) {
            // The yaw step is 1.7448 + 0.0274 i degrees, growing from 1.7448 at i = 0 to about
            // 4.16 at i = 88. The pitch step is 0.4098 - 0.0058 i, shrinking to near zero around i
            // = 70. Together they give the smooth turn of the cinematic camera.
            cinematic.add("look " + (i * 1.7448 + i * (i - 1) * 0.0137 - 20) + " " + (i * 0.4098 - i * (i - 1) * 0.0029 - 3));
            // Every third look, for i = 0, 3, …, 87, also swings and attacks, thirty attacks in
            // all.
            cinematic.addAll(i % 3 == 0 ? List.of("swing", "attack 3") : List.of());
        }
        final String output = play("plain", cinematic.toArray(new String[0]));
        // (?s) lets .* span lines, so a failed line from any of the six combat families anywhere
        // in the console fails the test.
        assertFalse(output, output.matches("(?s).*failed (Aim|Auto Block|Auto Clicker|Hitbox|Kill Aura|Velocity) .*"));
        // Steve comes from the plain script; a sensitivity of 0.5 shows the aim checks judged with
        // a known sensitivity.
        assertEquals(0.5F, data("Steve").getRotationProcessor().getSensitivity(), 1.0E-5F);
        assertTrue(data("Steve").getVelocityProcessor().getTicksSinceVelocity() < 200);
    }

    /**
     * The sensitivity comes from the GCD of pitch deltas: unknown (-1) until ten samples, the most common estimate then;
     * rotations off every mouse step show none (below -1), and when also smooth they are the cinematic camera.
     */
    @Test
    public void rotationsShowTheSensitivityOrItsLack() throws Exception {
        // Ten mouse moves at sensitivity 0.3521 are not yet enough for an estimate, as the asserts
        // below show.
        play(null, "join Steve", "sensitivity 0.3521", "tick 2", "repeat 5 mouse 3 2; mouse -2 3");
        final RotationProcessor rotation = data("Steve").getRotationProcessor();
        rotation.flush();
        assertEquals(-1.0F, rotation.getSensitivity(), 0.0F);
        assertFalse(rotation.hasSensitivity());
        // Twelve more moves give the estimate, which matches the set 0.3521 within 1e-5.
        server.run(List.of("repeat 6 mouse 3 2; mouse -2 3"));
        assertEquals(0.3521F, rotation.getSensitivity(), 1.0E-5F);
        assertTrue(rotation.hasSensitivity());
        final List<String> smooth = new ArrayList<>(List.of("join Alex", "tick 2"));
        for (int i = 1; i <= 24; i++) {
            // From look i to i + 1, the yaw step is 1.0137 + 0.01(2i + 1), 1.0437 at i = 1, and
            // the pitch step is 0.3713 + 0.0041(2i + 1). Both grow each look, so the steps fit no
            // fixed mouse step.
            smooth.add("look " + (i * 1.0137 + i * i * 0.01) + " " + (i * 0.3713 + i * i * 0.0041));
        }
        server.run(smooth);
        final PlayerData alex = data("Alex");
        // A value below -1 means the rotations share no mouse step, which differs from -1, meaning
        // too few samples.
        assertTrue(alex.getRotationProcessor().getSensitivity() < -1.0F);
        assertTrue(alex.getBlockProcessor().isInAny(new Object[]{new ExemptType[]{ExemptType.CINEMATIC}}));
        assertFalse(data("Steve").getBlockProcessor().isInAny(new Object[]{new ExemptType[]{ExemptType.CINEMATIC}}));
    }

    /** A velocity is pending until its transaction is answered; the move after that carries it (1 tick, ratios of it). */
    @Test
    public void velocityAppliesOnTheMoveAfterItsTransaction() throws Exception {
        play(null, "fill -4 63 -4 4 63 4 STONE", "join Steve 0.5 64 0.5", "tick 2", "velocity 0.3 0.42 -0.4", "flying");
        final VelocityProcessor velocity = data("Steve").getVelocityProcessor();
        assertTrue(velocity.hasPendingVelocity());
        // This move's deltaY of 0.42 equals the velocity's, giving a vertical ratio of 1. Its
        // horizontal length, sqrt(0.15² + 0.2²) = 0.25, is half the velocity's sqrt(0.3² + 0.4²) =
        // 0.5, giving a horizontal ratio of 0.5.
        server.run(List.of("moveby 0.15 0.42 -0.2"));
        assertFalse(velocity.hasPendingVelocity());
        assertTrue(velocity.getVelocities().get(0).isConfirmed());
        assertEquals(1, velocity.getTicksSinceVelocity());
        assertEquals(1.0, velocity.getVerticalRatio(), 1.0E-9);
        assertEquals(0.5, velocity.getHorizontalRatio(), 1.0E-9);
        assertEquals(0.5, velocity.getVelocityXZ(), 1.0E-9);
        // With replies off, the new velocity's transaction is never answered. After 25 moves it is
        // still pending, and the list still holds one entry.
        server.run(List.of("reply none", "velocity 0 0.42 0", "repeat 25 moveby 0.01 0 0"));
        assertTrue(velocity.hasPendingVelocity());
        assertEquals(1, velocity.getVelocities().size());
    }

    /** Reach counts the attacks of the last second; the attack ticks, distance and swing delays follow the packets. */
    @Test
    public void attacksAndSwingsAreTimed() throws Exception {
        play(null, "spawn ZOMBIE 0.5 64 3.5", "join Steve 0.5 64 0.5", "tick 2", "repeat 10 swing; attack 1; flying");
        final CombatProcessor combat = data("Steve").getCombatProcessor();
        assertEquals(10.0, combat.getReach(), 0.0);
        // The distance of 3.0 is the z gap between the player at 0.5 and the zombie at 3.5.
        assertEquals(3.0, combat.getDistance(), 1.0E-9);
        assertEquals(50L, data("Steve").getClickProcessor().getDelay());
        // Only this attack falls in the last second, so reach is 1. The swing delay is the flying
        // after the previous swing, plus 20 ticks, plus 10 ms: 50 + 1000 + 10 = 1060 ms.
        server.run(List.of("tick 20", "wait 10", "swing", "attack 1", "flying"));
        assertEquals(1.0, combat.getReach(), 0.0);
        assertEquals(1060L, data("Steve").getClickProcessor().getDelay());
        final var check = data("Steve").getChecks().get(0);
        assertEquals(1, check.getDelayTicks());
        assertTrue(check.withinTicks(1) && !check.withinTicks(0));
    }

    /** After a lag spike an attack and an inventory opening may have been sent ticks apart: KillAuraH lets them be. */
    @Test
    public void packetsAfterALagSpikeAreOffset() throws Exception {
        // The 800 ms wait before a flying is the lag spike; the attack and the inventory command
        // after it land together.
        final String output = play(null, "spawn ZOMBIE 0.5 64 3.5", "join Steve 0.5 64 0.5", "tick 2", "wait 800", "flying",
                "swing", "attack 1", "command OPEN_INVENTORY_ACHIEVEMENT", "flying");
        assertTrue(CheckUtil.CalculateOffset(0L, server.getPlayer("Steve")));
        assertFalse(output, output.contains("Kill Aura (Type H)"));
        // Closing the window and 60 ticks put the spike behind the player, so the offset reads
        // false again.
        server.run(List.of("closewindow", "tick 60"));
        assertFalse(CheckUtil.CalculateOffset(0L, server.getPlayer("Steve")));
    }
}
