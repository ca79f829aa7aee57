package me.frep.vulcan.spigot;

import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Counts the violations of failed checks and tells the console and the staff that see alerts. */
public class AlertManager {

    public static final String ALERTS_PERMISSION = "security.alerts";

    /** [0] the failed check, [1] key, [2] the player it failed for, [3] the info text. */
    public void handleAlert(final Object... args) {
        final AbstractCheck check = (AbstractCheck) args[0];
        final PlayerData data = (PlayerData) args[2];
        final CheckInfo info = check.getInfo();
        final int violations = data.addViolation(check);
        final String alert = "[Security] " + data.getPlayer().getName() + " failed " + info.name() + " (Type " + info.type() + ")"
                + (info.experimental() ? " [Experimental]" : "") + " x" + violations
                + (args[3] == null || ((String) args[3]).isEmpty() ? "" : " | " + args[3]);
        Bukkit.getConsoleSender().sendMessage(alert);
        // Online players with the alerts permission get the same text as the console.
        for (final Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(ALERTS_PERMISSION)) {
                player.sendMessage(alert);
            }
        }
    }
}
