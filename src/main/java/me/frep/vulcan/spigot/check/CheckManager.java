/*
 * Builds each player's list of checks by instantiating a fixed table of check classes
 * reflectively, each with that player's PlayerData, in table order. loadChecks holds no state of
 * its own, so every call yields fresh instances whose buffers start at zero. A check runs for
 * players only if its class is in the table. A failure on any class aborts the whole load instead
 * of returning part of the list.
 */
package me.frep.vulcan.spigot.check;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import me.frep.vulcan.spigot.PlayerData;

/** The checks every player gets, one instance each. */
public final class CheckManager {

    /**
     * Each entry must be a public class with a public constructor that takes exactly one
     * PlayerData, and it must extend AbstractCheck. That constructor runs AbstractCheck's, which
     * reads the class's CheckInfo annotation and its max-buffer and buffer-decrease values from
     * Config. VulcanPlugin loads Config before it creates the player data manager. An entry listed
     * twice yields two independent instances for the same player. The array is visible to the
     * whole package, and code there can reassign its slots, which changes what later loads create.
     */
    static final Class<?>[] CHECKS = {
            me.frep.vulcan.spigot.check.impl.combat.aim.AimG.class,
            me.frep.vulcan.spigot.check.impl.combat.aim.AimH.class,
            me.frep.vulcan.spigot.check.impl.combat.aim.AimJ.class,
            me.frep.vulcan.spigot.check.impl.combat.aim.AimS.class,
            me.frep.vulcan.spigot.check.impl.combat.aim.AimT.class,
            me.frep.vulcan.spigot.check.impl.combat.autoblock.AutoBlockA.class,
            me.frep.vulcan.spigot.check.impl.combat.autoblock.AutoBlockB.class,
            me.frep.vulcan.spigot.check.impl.combat.autoblock.AutoBlockC.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerA.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerB.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerC.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerD.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerE.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerF.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerT.class,
            me.frep.vulcan.spigot.check.impl.combat.autoclicker.AutoClickerU.class,
            me.frep.vulcan.spigot.check.impl.combat.hitbox.HitboxB.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraD.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraE.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraF.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraG.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraH.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraI.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraJ.class,
            me.frep.vulcan.spigot.check.impl.combat.killaura.KillAuraK.class,
            me.frep.vulcan.spigot.check.impl.combat.velocity.VelocityA.class,
            me.frep.vulcan.spigot.check.impl.combat.velocity.VelocityB.class,
            me.frep.vulcan.spigot.check.impl.combat.velocity.VelocityC.class,
            me.frep.vulcan.spigot.check.impl.combat.velocity.VelocityD.class,
            me.frep.vulcan.spigot.check.impl.combat.velocity.VelocityE.class,
            me.frep.vulcan.spigot.check.impl.combat.velocity.VelocityH.class,
            me.frep.vulcan.spigot.check.impl.movement.boatfly.BoatFlyA.class,
            me.frep.vulcan.spigot.check.impl.movement.boatfly.BoatFlyB.class,
            me.frep.vulcan.spigot.check.impl.movement.elytra.ElytraA.class,
            me.frep.vulcan.spigot.check.impl.movement.elytra.ElytraB.class,
            me.frep.vulcan.spigot.check.impl.movement.entityspeed.EntitySpeedA.class,
            me.frep.vulcan.spigot.check.impl.movement.fastclimb.FastClimbA.class,
            me.frep.vulcan.spigot.check.impl.movement.flight.FlightA.class,
            me.frep.vulcan.spigot.check.impl.movement.flight.FlightB.class,
            me.frep.vulcan.spigot.check.impl.movement.flight.FlightD.class,
            me.frep.vulcan.spigot.check.impl.movement.flight.FlightE.class,
            me.frep.vulcan.spigot.check.impl.movement.jesus.JesusA.class,
            me.frep.vulcan.spigot.check.impl.movement.jesus.JesusB.class,
            me.frep.vulcan.spigot.check.impl.movement.jesus.JesusC.class,
            me.frep.vulcan.spigot.check.impl.movement.jesus.JesusD.class,
            me.frep.vulcan.spigot.check.impl.movement.jesus.JesusE.class,
            me.frep.vulcan.spigot.check.impl.movement.jump.JumpB.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionA.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionB.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionC.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionD.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionE.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionF.class,
            me.frep.vulcan.spigot.check.impl.movement.motion.MotionG.class,
            me.frep.vulcan.spigot.check.impl.movement.noslow.NoSlowA.class,
            me.frep.vulcan.spigot.check.impl.movement.noslow.NoSlowB.class,
            me.frep.vulcan.spigot.check.impl.movement.noslow.NoSlowC.class,
            me.frep.vulcan.spigot.check.impl.movement.speed.SpeedA.class,
            me.frep.vulcan.spigot.check.impl.movement.speed.SpeedC.class,
            me.frep.vulcan.spigot.check.impl.movement.sprint.SprintC.class,
            me.frep.vulcan.spigot.check.impl.movement.step.StepA.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsC.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsD.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsE.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsF.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsG.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsH.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsI.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsJ.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsK.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsR.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsS.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsT.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsU.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsV.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsW.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsX.class,
            me.frep.vulcan.spigot.check.impl.player.badpackets.BadPacketsY.class,
            me.frep.vulcan.spigot.check.impl.player.baritone.BaritoneB.class,
            me.frep.vulcan.spigot.check.impl.player.blink.BlinkA.class,
            me.frep.vulcan.spigot.check.impl.player.groundspoof.GroundSpoofA.class,
            me.frep.vulcan.spigot.check.impl.player.groundspoof.GroundSpoofB.class,
            me.frep.vulcan.spigot.check.impl.player.groundspoof.GroundSpoofC.class,
            me.frep.vulcan.spigot.check.impl.player.hackedclient.HackedClientA.class,
            me.frep.vulcan.spigot.check.impl.player.improbable.ImprobableA.class,
            me.frep.vulcan.spigot.check.impl.player.improbable.ImprobableB.class,
            me.frep.vulcan.spigot.check.impl.player.improbable.ImprobableC.class,
            me.frep.vulcan.spigot.check.impl.player.improbable.ImprobableD.class,
            me.frep.vulcan.spigot.check.impl.player.interact.InteractA.class,
            me.frep.vulcan.spigot.check.impl.player.interact.InteractB.class,
            me.frep.vulcan.spigot.check.impl.player.interact.InteractC.class,
            me.frep.vulcan.spigot.check.impl.player.interact.InteractD.class,
            me.frep.vulcan.spigot.check.impl.player.interact.InteractE.class,
            me.frep.vulcan.spigot.check.impl.player.invalid.InvalidA.class,
            me.frep.vulcan.spigot.check.impl.player.invalid.InvalidB.class,
            me.frep.vulcan.spigot.check.impl.player.invalid.InvalidC.class,
            me.frep.vulcan.spigot.check.impl.player.invalid.InvalidD.class,
            me.frep.vulcan.spigot.check.impl.player.invalid.InvalidE.class,
            me.frep.vulcan.spigot.check.impl.player.invalid.InvalidF.class,
            me.frep.vulcan.spigot.check.impl.player.pingspoof.PingSpoofB.class,
            me.frep.vulcan.spigot.check.impl.player.pingspoof.PingSpoofC.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldA.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldB.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldC.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldD.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldE.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldF.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldG.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldH.class,
            me.frep.vulcan.spigot.check.impl.player.scaffold.ScaffoldI.class
    };

    /**
     * Never instantiated: the class only holds the table and the static loader.
     */
    private CheckManager() {
    }

    /**
     * Called with one player's data, and the returned list is new. Each check in it keeps its
     * buffer and other state for that player only, except AbstractCheck's static flow counter,
     * which every instance shares.
     */
    public static List<AbstractCheck> loadChecks(final PlayerData data) {
        // Sized to the table, which has 110 entries here, so adding every instance never grows the
        // backing array.
        final List<AbstractCheck> checks = new ArrayList<>(CHECKS.length);
        for (final Class<?> type : CHECKS) {
            try {
                // getConstructor finds only public constructors, so a private or package-level one
                // raises NoSuchMethodException. A class that does not extend AbstractCheck fails
                // the cast with ClassCastException, which the catch below does not handle.
                checks.add((AbstractCheck) type.getConstructor(PlayerData.class).newInstance(data));
            } catch (final InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                // InvocationTargetException carries whatever the check's own constructor threw,
                // such as an error while reading its Config values. All four exceptions are
                // wrapped with the class name, and throwing here discards the instances already
                // built.
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
        }
        // On success the list holds exactly one instance per table entry, in table order.
        return checks;
    }
}
