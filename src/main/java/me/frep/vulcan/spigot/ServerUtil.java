package me.frep.vulcan.spigot;

import org.bukkit.Bukkit;

/** Tests on the server's version. */
public final class ServerUtil {

    private ServerUtil() {
    }

    /** The server is 1.9 or newer. */
    public static boolean isNewerVersion(final Object... args) {
        // For a version string of the form 1.M.P-..., splitting on "." and "-" puts M at [1]. A
        // string in another form throws NumberFormatException here.
        return Integer.parseInt(Bukkit.getBukkitVersion().split("[.-]")[1]) >= 9;
    }

    /** NoSlowA needs the 1.9 packet handling (a server older than 1.9 cannot run it). */
    public static boolean isUnsupported(final Object... args) {
        return !isNewerVersion();
    }
}
