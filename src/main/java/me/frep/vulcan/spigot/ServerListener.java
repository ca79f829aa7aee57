/*
 * Turns Bukkit server events into updates on each tracked player's data. Join creates the data and
 * quit drops it. The other handlers look the player up in the shared PlayerDataManager and, when
 * the player has data, mark an ExemptType on its block processor or feed its damage, position and
 * block processors. Every handler but onJoin does nothing for a player without data. A block
 * placement also goes on to the checks, wrapped as a Packet, after the processors have been
 * updated.
 */
package me.frep.vulcan.spigot;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

/** Creates and drops the players' data, and tells it of the server events the checks and exemptions read. */
public class ServerListener implements Listener {

    /**
     * The same manager the packet listener gets in VulcanPlugin, so both paths read and write the
     * same PlayerData for each player.
     */
    private final PlayerDataManager players;

    public ServerListener(final PlayerDataManager players) {
        this.players = players;
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        // The JOINED mark goes on the data that add returns, so it is set from the moment the
        // player has data.
        players.add(event.getPlayer()).getBlockProcessor().mark(ExemptType.JOINED);
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        players.remove(event.getPlayer());
    }

    /** A placement reaches the checks as a packet, cancelled or not. */
    @EventHandler
    public void onBlockPlace(final BlockPlaceEvent event) {
        final PlayerData data = players.getPlayerData(event.getPlayer());
        if (data == null) {
            return;
        }
        final Block placed = event.getBlockPlaced();
        // The cancelled flag goes along, so the block processor also sees refused placements. Only
        // an accepted one updates the position processor. Both happen before the checks get the
        // Packet below, so the checks read the new state.
        data.getBlockProcessor().handleBlockPlace(placed.getType(), placed.getX(), placed.getY(), placed.getZ(), event.isCancelled());
        if (!event.isCancelled()) {
            data.getPositionProcessor().handleBlockPlace();
        }
        data.handle(new Packet(event, data.getCurrentTime()));
    }

    @EventHandler
    public void onBlockBreak(final BlockBreakEvent event) {
        // The annotation has no ignoreCancelled, so cancelled breaks arrive here too and get their
        // own exempt type.
        mark(event.getPlayer(), event.isCancelled() ? ExemptType.CANCELLED_BREAK : ExemptType.BLOCK_BREAK);
    }

    @EventHandler
    public void onTeleport(final PlayerTeleportEvent event) {
        // Every teleport is marked. Pearl and chorus teleports add a second, more specific mark.
        mark(event.getPlayer(), ExemptType.TELEPORT);
        switch (event.getCause()) {
            case ENDER_PEARL -> mark(event.getPlayer(), ExemptType.ENDER_PEARL);
            case CHORUS_FRUIT -> mark(event.getPlayer(), ExemptType.CHORUS_FRUIT);
            default -> {
            }
        }
    }

    @EventHandler
    public void onRespawn(final PlayerRespawnEvent event) {
        mark(event.getPlayer(), ExemptType.RESPAWN);
    }

    @EventHandler
    public void onDeath(final PlayerDeathEvent event) {
        mark(event.getEntity(), ExemptType.DEATH);
    }

    @EventHandler
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        mark(event.getPlayer(), ExemptType.WORLD_CHANGE);
    }

    /** Another plugin set the player's velocity. */
    @EventHandler
    public void onVelocity(final PlayerVelocityEvent event) {
        mark(event.getPlayer(), ExemptType.BUKKIT_VELOCITY);
    }

    @EventHandler
    public void onFish(final PlayerFishEvent event) {
        if (event.getCaught() instanceof Player) {
            // Marks the hooked player, not the one fishing. A hooked mob or item is ignored.
            mark((Player) event.getCaught(), ExemptType.FISHING_ROD);
        }
    }

    @EventHandler
    public void onDamage(final EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        final PlayerData data = players.getPlayerData(event.getEntity());
        if (data == null) {
            return;
        }
        // Stamps the damage tick for every cause, before the marks for particular causes.
        data.getTickProcessor().handleDamage();
        switch (event.getCause()) {
            case FALL -> data.getBlockProcessor().mark(ExemptType.FALL_DAMAGE);
            case CONTACT -> data.getBlockProcessor().mark(ExemptType.CONTACT_DAMAGE);
            case POISON -> data.getBlockProcessor().mark(ExemptType.POISON_DAMAGE);
            default -> {
            }
        }
    }

    /** Farmland that turns to dirt lowers the ground of the players on or beside it. */
    @EventHandler
    public void onFade(final BlockFadeEvent event) {
        final Block block = event.getBlock();
        if (block.getType() != Material.FARMLAND) {
            return;
        }
        for (final Player player : Bukkit.getOnlinePlayers()) {
            final PlayerData data = players.getPlayerData(player);
            // Compares the player with the block's centre and its top face. For farmland at (10,
            // 64, 20), a player at x 11.9 is 1.4 away and is marked, while one at x 12.0 is
            // exactly 1.5 away and is not. The same 1.5 bound applies on z and around y 65.
            if (data != null && Math.abs(block.getX() + 0.5 - data.getPositionProcessor().getX()) < 1.5
                    && Math.abs(block.getZ() + 0.5 - data.getPositionProcessor().getZ()) < 1.5
                    && Math.abs(block.getY() + 1 - data.getPositionProcessor().getY()) < 1.5) {
                data.getBlockProcessor().mark(ExemptType.CHANGED_FARMLAND);
            }
        }
    }

    /**
     * Shared by the handlers that only mark, and does nothing when the player has no data.
     */
    private void mark(final Player player, final ExemptType type) {
        final PlayerData data = players.getPlayerData(player);
        if (data != null) {
            data.getBlockProcessor().mark(type);
        }
    }
}
