/*
 * Starts the plugin: sets the shared instance, loads the configuration, builds the two managers
 * and registers the packet and server listeners on the same player data manager.
 */
package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.PacketEvents;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin: loads the configuration and starts following every player's packets. */
public class VulcanPlugin extends JavaPlugin {

    public static VulcanPlugin INSTANCE;

    private PlayerDataManager playerDataManager;
    private AlertManager alertManager;

    @Override
    public void onEnable() {
        // Set first, because a check's fail reaches the alert manager through this field.
        INSTANCE = this;
        // Loaded before anything that builds checks, since their constructors read Config.
        Config.load(getConfig());
        playerDataManager = new PlayerDataManager();
        alertManager = new AlertManager();
        PacketEvents.get().registerListener(new PacketListener(playerDataManager));
        Bukkit.getPluginManager().registerEvents(new ServerListener(playerDataManager), this);
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }
}
