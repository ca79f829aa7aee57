/*
 * Loads config.yml values into static fields when load runs, with each read given a default used
 * when its path is absent. load also keeps the FileConfiguration so that getCheckValue can read
 * per-check values later. load must therefore run before getCheckValue, and until it does, the
 * fields hold Java's zero and false values.
 */
package me.frep.vulcan.spigot;

import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;
import org.bukkit.configuration.file.FileConfiguration;

/** The values of config.yml. */
public final class Config {

    public static double MAX_CPS;
    public static double maxRightCps;
    public static double maxHitboxAngle;
    public static double maxBoatSpeed;
    public static double maxElytraSpeed;
    public static double maxPlaceDistance;
    public static double maxDigDistance;
    public static int MAX_PING;
    public static int limitA;
    public static int limitB;
    public static int limitC;
    public static int limitD;
    public static boolean nearbyEntityLeniency;
    public static double minimumTps;
    public static double lowHealth;
    public static boolean comboMode;

    private static FileConfiguration config;

    private Config() {
    }

    public static void load(final FileConfiguration config) {
        // The kept reference is what getCheckValue reads; calling load again replaces both it and
        // every field.
        Config.config = config;
        MAX_CPS = config.getDouble("settings.max-cps", 20.0);
        maxRightCps = config.getDouble("settings.max-right-cps", 20.0);
        maxHitboxAngle = config.getDouble("settings.max-hitbox-angle", 60.0);
        maxBoatSpeed = config.getDouble("settings.max-boat-speed", 1.5);
        maxElytraSpeed = config.getDouble("settings.max-elytra-speed", 3.5);
        maxPlaceDistance = config.getDouble("settings.max-place-distance", 6.0);
        maxDigDistance = config.getDouble("settings.max-dig-distance", 6.0);
        MAX_PING = config.getInt("settings.max-ping", 1000);
        // limitA to limitD read, in order, the combat, movement, player and autoclicker entries
        // under settings.improbable.
        limitA = config.getInt("settings.improbable.combat", 50);
        limitB = config.getInt("settings.improbable.movement", 75);
        limitC = config.getInt("settings.improbable.player", 50);
        limitD = config.getInt("settings.improbable.autoclicker", 30);
        nearbyEntityLeniency = config.getBoolean("settings.nearby-entity-leniency", true);
        minimumTps = config.getDouble("settings.minimum-tps", 18.0);
        lowHealth = config.getDouble("settings.low-health", 4.0);
        comboMode = config.getBoolean("settings.combo-mode", false);
    }

    /** A check's own value, checks.NAME.TYPE.KEY (name in lower case without spaces, e.g. checks.autoclicker.a.max-buffer). */
    public static double getCheckValue(final AbstractCheck check, final String key) {
        final CheckInfo info = check.getInfo();
        // For example, a check named "Auto Clicker" with type 'A' and the key "max-buffer" reads
        // checks.autoclicker.a.max-buffer.
        final String path = "checks." + info.name().replace(" ", "").toLowerCase() + "." + Character.toLowerCase(info.type()) + "." + key;
        // An absent path returns 0.0, so a check with no value configured sees zero.
        return config.getDouble(path, 0.0);
    }
}
