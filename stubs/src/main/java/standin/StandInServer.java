// The server stand-in: a plain program in place of the Minecraft server and its clients. It loads the plugin as a
// server does (plugin.yml's main class, onEnable), keeps the little world state the plugin asks about, plays a text
// script of client packets and server events against it (one line each; the README lists them) and prints what the
// server console shows. Time is virtual: each client tick (flying packet) is 50 ms after the last, and the client's
// other packets come half a tick after it, so every run is the same.
package standin;

import io.github.retrooper.packetevents.PacketEvents;
import io.github.retrooper.packetevents.event.impl.PacketPlayReceiveEvent;
import io.github.retrooper.packetevents.event.impl.PacketPlaySendEvent;
import io.github.retrooper.packetevents.packettype.PacketType.Play.Client;
import io.github.retrooper.packetevents.packettype.PacketType.Play.Server;
import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import io.github.retrooper.packetevents.packetwrappers.SendableWrapper;
import io.github.retrooper.packetevents.utils.player.ClientVersion;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import org.bukkit.Bukkit;
import org.bukkit.CommandSender;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements org.bukkit.Server, PluginManager, CommandSender {

    private static final long TICK = 50L;
    private static final int KEEP_ALIVE_TICKS = 40;

    private final PrintStream console;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Integer, StandInEntity> entities = new HashMap<>();
    private final Map<String, StandInWorld> worlds = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Map<Player, Integer> clientTicks = new HashMap<>();
    /** The clients' answers to the server's keep-alives and transactions, by the time they arrive. */
    private final PriorityQueue<Object[]> replies = new PriorityQueue<>((a, b) -> a[0] != b[0]
            ? Long.compare((long) a[0], (long) b[0]) : Long.compare((long) a[1], (long) b[1]));
    private JavaPlugin plugin;
    private StandInPlayer player;
    private String version = "1.8.8-R0.1-SNAPSHOT";
    private double tps = 20.0;
    /** The time of the last client tick, and the time of the client's next packet (half a tick later by default). */
    private long lastFlying = 1_000_000L;
    private long now = lastFlying;
    private long replyDelay = TICK;
    private long keepAliveDelay = TICK;
    private long sequence;
    private int nextEntityId = 1;

    public StandInServer(final PrintStream console) {
        this.console = console;
        worlds.put("world", new StandInWorld("world"));
        Bukkit.setServer(this);
        PacketEvents.get().getPlayerUtils().setChannel((target, packet) -> send(target, packet.getPacketId(), packet.getFields()));
    }

    /** args: the plugin jar, the script. */
    public static void main(final String[] args) throws Exception {
        final StandInServer server = new StandInServer(System.out);
        server.loadPlugin(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        server.run(Files.readAllLines(Path.of(args[1])));
        server.stop();
    }

    /** Creates the plugin named by the loader's plugin.yml and enables it. */
    public JavaPlugin loadPlugin(final ClassLoader loader) throws Exception {
        final Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        console.println("[Server] Enabling " + description.get("name") + " v" + description.get("version"));
        // Only onEnable is called here. Bukkit first calls the plugin's onLoad when it loads the
        // plugin, and only then enables it.
        plugin.onEnable();
        return plugin;
    }

    /** The clients' answers still outstanding never arrive: a stopping server receives no more. */
    public void stop() {
        plugin.onDisable();
        PacketEvents.get().terminate();
        console.println("[Server] Stopped");
    }

    public void run(final List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i).replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                try {
                    execute(line.split("\\s+"));
                } catch (final RuntimeException e) {
                    throw new IllegalArgumentException("script line " + (i + 1) + ": " + lines.get(i) + ": " + e, e);
                }
            }
        }
    }

    public StandInPlayer getPlayer(final String name) {
        return players.get(name);
    }

    /** Runs one script line, split into words. */
    public void execute(final String... w) {
        switch (w[0]) {
            // the server and the world
            case "server-version" -> version = w[1] + "-R0.1-SNAPSHOT";
            case "tps" -> tps = d(w[1]);
            case "block" -> world().setType(i(w[1]), i(w[2]), i(w[3]), Material.valueOf(w[4]));
            case "fill" -> {
                for (int x = i(w[1]); x <= i(w[4]); x++) {
                    for (int y = i(w[2]); y <= i(w[5]); y++) {
                        for (int z = i(w[3]); z <= i(w[6]); z++) {
                            world().setType(x, y, z, Material.valueOf(w[7]));
                        }
                    }
                }
            }
            case "fade" -> {
                final Block block = world().getBlockAt(i(w[1]), i(w[2]), i(w[3]));
                callEvent(new BlockFadeEvent(block, Material.valueOf(w[4])));
                // The block fades whether or not a handler cancelled the event, unlike Bukkit,
                // which keeps the block when a BlockFadeEvent is cancelled.
                world().setType(i(w[1]), i(w[2]), i(w[3]), Material.valueOf(w[4]));
            }
            case "spawn" -> {
                final int id = nextEntityId++;
                final StandInEntity entity = w[1].equals("BOAT") ? new StandInEntity.StandInBoat(id, world(), d(w[2]), d(w[3]), d(w[4]))
                        : new StandInEntity(id, EntityType.valueOf(w[1]), world(), d(w[2]), d(w[3]), d(w[4]));
                entities.put(id, entity);
                world().getEntities().add(entity);
                console.println("[Server] Spawned " + w[1] + " #" + id);
            }
            case "wait" -> now += l(w[1]);
            case "post" -> {
                final long cursor = now;
                now = lastFlying;
                execute(java.util.Arrays.copyOfRange(w, 1, w.length));
                now = cursor;
            }
            case "repeat" -> {
                final String[] commands = String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length)).split(";");
                for (int n = 0; n < i(w[1]); n++) {
                    for (final String command : commands) {
                        execute(command.trim().split("\\s+"));
                    }
                }
            }
            // players joining and leaving, and who the next lines are for
            case "join" -> join(w);
            case "quit" -> {
                final StandInPlayer leaving = players.remove(w.length > 1 ? w[1] : player.getName());
                callEvent(new PlayerQuitEvent(leaving));
                world().getEntities().remove(leaving);
                console.println("[Server] " + leaving.getName() + " left the game");
            }
            case "player" -> player = players.get(w[1]);
            case "op" -> player.addPermission(w[1]);
            case "reply" -> {
                keepAliveDelay = w[1].equals("none") ? -1L : l(w[1]);
                if (w.length < 3) {
                    replyDelay = keepAliveDelay;
                }
            }
            // what the client sends: flying packets are one tick each
            case "flying" -> flying(Client.FLYING, w.length > 1 ? w[1] : null);
            case "tick" -> {
                for (int n = 0; n < i(w[1]); n++) {
                    flying(Client.FLYING, w.length > 2 ? w[2] : null);
                }
            }
            case "move" -> flying(Client.POSITION, w.length > 4 ? w[4] : null, "x", d(w[1]), "y", d(w[2]), "z", d(w[3]));
            case "moveby" -> {
                final org.bukkit.Location at = player.getLocation();
                flying(Client.POSITION, w.length > 4 ? w[4] : null, "x", at.getX() + d(w[1]), "y", at.getY() + d(w[2]), "z", at.getZ() + d(w[3]));
            }
            case "walk" -> walk(w);
            case "look" -> flying(Client.LOOK, w.length > 3 ? w[3] : null, "yaw", f(w[1]), "pitch", f(w[2]));
            case "sensitivity" -> player.sensitivity = f(w[1]);
            case "mouse" -> mouse(i(w[1]), i(w[2]));
            case "movelook" -> flying(Client.POSITION_LOOK, w.length > 6 ? w[6] : null, "x", d(w[1]), "y", d(w[2]), "z", d(w[3]),
                    "yaw", f(w[4]), "pitch", f(w[5]));
            case "swing" -> {
                final int count = w.length > 1 ? i(w[1]) : 1;
                for (int n = 0; n < count; n++) {
                    receive(player, Client.ARM_ANIMATION, Map.of(), now + n * TICK / 2 / count);
                }
            }
            case "attack", "interact" -> {
                final StandInEntity target = w[1].matches("\\d+") ? entities.get(i(w[1])) : players.get(w[1]);
                receive(player, Client.USE_ENTITY, Map.of("entity", target, "entityId", target.getEntityId(), "action",
                        w[0].equals("attack") ? io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity.EntityUseAction.ATTACK
                                : io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity.EntityUseAction.INTERACT), now);
            }
            case "place" -> place(w);
            case "use" -> receive(player, Client.BLOCK_PLACE, Map.of("x", -1, "y", -1, "z", -1, "face", 255), now);
            case "dig" -> dig(w);
            case "slot" -> receive(player, Client.HELD_ITEM_SLOT, Map.of("slot", i(w[1])), now);
            case "action" -> receive(player, Client.ENTITY_ACTION, Map.of("action",
                    io.github.retrooper.packetevents.packetwrappers.play.in.entityaction.WrappedPacketInEntityAction.PlayerAction.valueOf(w[1])), now);
            case "command" -> receive(player, Client.CLIENT_COMMAND, Map.of("command",
                    io.github.retrooper.packetevents.packetwrappers.play.in.clientcommand.WrappedPacketInClientCommand.ClientCommand.valueOf(w[1])), now);
            case "keepalive" -> receive(player, Client.KEEP_ALIVE, Map.of("id", l(w[1])), now);
            case "transaction" -> receive(player, Client.TRANSACTION, Map.of("id", i(w[1])), now);
            case "windowclick" -> receive(player, Client.WINDOW_CLICK, Map.of(), now);
            case "closewindow" -> receive(player, Client.CLOSE_WINDOW, Map.of(), now);
            case "tabcomplete" -> receive(player, Client.TAB_COMPLETE, Map.of("text", w.length > 1 ? w[1] : ""), now);
            case "steer" -> receive(player, Client.STEER_VEHICLE, Map.of("sideways", f(w[1]), "forward", f(w[2])), now);
            case "vehiclemove" -> {
                receive(player, Client.VEHICLE_MOVE, Map.of("x", d(w[1]), "y", d(w[2]), "z", d(w[3])), now);
                final StandInEntity vehicle = (StandInEntity) player.getVehicle();
                if (vehicle != null) {
                    vehicle.x = d(w[1]);
                    vehicle.y = d(w[2]);
                    vehicle.z = d(w[3]);
                }
            }
            case "vehiclemoveby" -> {
                final org.bukkit.Location at = player.getVehicle().getLocation();
                execute("vehiclemove", String.valueOf(at.getX() + d(w[1])), String.valueOf(at.getY() + d(w[2])),
                        String.valueOf(at.getZ() + d(w[3])));
            }
            // what the server does to the player
            case "velocity" -> send(player, Server.ENTITY_VELOCITY, Map.of("entityId", player.getEntityId(), "x", d(w[1]), "y", d(w[2]),
                    "z", d(w[3])));
            case "plugin-velocity" -> {
                callEvent(new PlayerVelocityEvent(player));
                // The packet goes out with the script's numbers even when a handler cancels the
                // event. Bukkit sends nothing for a cancelled PlayerVelocityEvent, and otherwise
                // sends the velocity the event ends with.
                send(player, Server.ENTITY_VELOCITY, Map.of("entityId", player.getEntityId(), "x", d(w[1]), "y", d(w[2]), "z", d(w[3])));
            }
            case "explosion" -> send(player, Server.EXPLOSION, Map.of("x", d(w[1]), "y", d(w[2]), "z", d(w[3])));
            case "teleport" -> {
                callEvent(new PlayerTeleportEvent(player, w.length > 4 ? PlayerTeleportEvent.TeleportCause.valueOf(w[4])
                        : PlayerTeleportEvent.TeleportCause.PLUGIN));
                // The move happens even when a handler cancels the event, unlike Bukkit, where a
                // cancelled PlayerTeleportEvent leaves the player where they were.
                teleport(d(w[1]), d(w[2]), d(w[3]));
            }
            case "world" -> {
                player.setWorld(worlds.computeIfAbsent(w[1], StandInWorld::new));
                callEvent(new PlayerChangedWorldEvent(player));
            }
            case "gamemode" -> player.setGameMode(GameMode.valueOf(w[1]));
            case "fly" -> player.setFlying(on(w[1]));
            case "allowflight" -> player.setAllowFlight(on(w[1]));
            case "glide" -> player.setGliding(on(w[1]));
            case "swim" -> player.setSwimming(on(w[1]));
            case "sleep" -> player.setSleeping(on(w[1]));
            case "block-sword" -> player.setBlocking(on(w[1]));
            case "speed-attribute" -> player.setMovementSpeed(d(w[1]));
            case "effect" -> player.setEffect(PotionEffectType.valueOf(w[1]), i(w[2]));
            case "item" -> player.setHand(new ItemStack(Material.valueOf(w[1])));
            case "wear" -> {
                final ItemStack item = new ItemStack(Material.valueOf(w[1]));
                if (w.length > 3) {
                    item.addEnchantment(Enchantment.valueOf(w[2]), i(w[3]));
                }
                if (item.getType() == Material.ELYTRA) {
                    player.setChestplate(item);
                } else {
                    player.setBoots(item);
                }
            }
            case "health" -> player.setHealth(d(w[1]));
            case "food" -> player.setFoodLevel(i(w[1]));
            case "damage" -> callEvent(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.valueOf(w[1])));
            case "die" -> {
                player.setHealth(0.0);
                callEvent(new PlayerDeathEvent(player));
            }
            case "respawn" -> {
                player.setHealth(20.0);
                callEvent(new PlayerRespawnEvent(player));
                teleport(d(w[1]), d(w[2]), d(w[3]));
            }
            case "hooked" -> callEvent(new PlayerFishEvent(players.get(w[1]), player));
            case "ride" -> player.setVehicle(entities.get(i(w[1])));
            case "dismount" -> player.setVehicle(null);
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private void join(final String[] w) {
        final double x = w.length > 4 ? d(w[2]) : 0.5;
        final double y = w.length > 4 ? d(w[3]) : 64.0;
        final double z = w.length > 4 ? d(w[4]) : 0.5;
        player = new StandInPlayer(nextEntityId++, w[1], world(), x, y, z);
        players.put(w[1], player);
        entities.put(player.getEntityId(), player);
        world().getEntities().add(player);
        final int at = java.util.Arrays.asList(w).indexOf("version");
        PacketEvents.get().getPlayerUtils().setClientVersion(player,
                at < 0 ? ClientVersion.v_1_8 : ClientVersion.valueOf("v_" + w[at + 1].replace('.', '_')));
        console.println("[Server] " + w[1] + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        teleport(x, y, z);
    }

    /** The server sets the player's position; the client moves there at once, as a client does. */
    private void teleport(final double x, final double y, final double z) {
        send(player, Server.POSITION, Map.of("x", x, "y", y, "z", z));
        player.moveTo(x, y, z, true);
        receive(player, Client.POSITION_LOOK, flyingFields(Client.POSITION_LOOK, onGround(x, y, z), "x", x, "y", y, "z", z), now);
    }

    /** N ticks of vanilla movement with the keys the line holds (forward unless back, left, right or still; sprint; jump). */
    private void walk(final String[] w) {
        final List<String> keys = List.of(w);
        final float forward = keys.contains("still") || keys.contains("left") || keys.contains("right") ? 0.0F
                : keys.contains("back") ? -1.0F : 1.0F;
        final float strafe = keys.contains("left") ? 1.0F : keys.contains("right") ? -1.0F : 0.0F;
        final boolean sprint = keys.contains("sprint");
        for (int n = 0; n < i(w[1]); n++) {
            if (sprint != player.physics.sprinting) {
                player.physics.sprinting = sprint;
                execute("action", sprint ? "START_SPRINTING" : "STOP_SPRINTING");
            }
            final org.bukkit.Location at = player.getLocation();
            final double[] to = player.physics.tick(world(), at.getX(), at.getY(), at.getZ(), player.yaw, forward, strafe, sprint,
                    keys.contains("jump"));
            flying(Client.POSITION, player.physics.claimedGround ? "ground" : "air", "x", to[0], "y", to[1], "z", to[2]);
        }
    }

    /** The client right-clicks the block at x y z on a face; with a block type the server places it against that face. */
    private void place(final String[] w) {
        final int x = i(w[1]);
        final int y = i(w[2]);
        final int z = i(w[3]);
        final BlockFace face = BlockFace.valueOf(w[4]);
        receive(player, Client.BLOCK_PLACE, Map.of("x", x, "y", y, "z", z, "face", List.of(BlockFace.DOWN, BlockFace.UP,
                BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST).indexOf(face)), now);
        if (w.length > 5) {
            final Block placed = world().getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
            final BlockPlaceEvent event = new BlockPlaceEvent(placed, world().getBlockAt(x, y, z), player);
            // Only the script word cancelled cancels the event, and this is settled before any
            // handler runs, so a handler that cancels it leaves the placed block in the world.
            // Bukkit undoes the placement of a cancelled BlockPlaceEvent.
            event.setCancelled(w.length > 6 && w[6].equals("cancelled"));
            if (!event.isCancelled()) {
                world().setType(placed.getX(), placed.getY(), placed.getZ(), Material.valueOf(w[5]));
            }
            callEvent(event);
        }
    }

    /**
     * The client digs at x y z; on STOP_DESTROY_BLOCK, or START_DESTROY_BLOCK at a torch (it breaks at the first hit), the server
     * breaks the block (unless "cancelled").
     */
    private void dig(final String[] w) {
        final var type = io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig.PlayerDigType.valueOf(w[1]);
        final int x = w.length > 4 ? i(w[2]) : 0;
        final int y = w.length > 4 ? i(w[3]) : 0;
        final int z = w.length > 4 ? i(w[4]) : 0;
        receive(player, Client.BLOCK_DIG, Map.of("digType", type, "x", x, "y", y, "z", z), now);
        if (type.name().equals("STOP_DESTROY_BLOCK")
                || type.name().equals("START_DESTROY_BLOCK") && world().getBlockAt(x, y, z).getType() == Material.TORCH) {
            final BlockBreakEvent event = new BlockBreakEvent(world().getBlockAt(x, y, z), player);
            event.setCancelled(w.length > 5 && w[5].equals("cancelled"));
            callEvent(event);
            if (!event.isCancelled()) {
                world().setType(x, y, z, Material.AIR);
            }
        }
    }

    /**
     * One client tick: a flying packet 50 ms after the last; ground is the client's own unless the line says "ground" or "air".
     * The server takes the move (position, fall distance) after the plugin has seen the packet, as a server does.
     */
    private void flying(final byte id, final String ground, final Object... values) {
        lastFlying = Math.max(lastFlying + TICK, now);
        now = lastFlying;
        deliverReplies(now);
        final org.bukkit.Location at = player.getLocation();
        final Map<String, Object> fields = flyingFields(id, false, values);
        final double x = (double) fields.getOrDefault("x", at.getX());
        final double y = (double) fields.getOrDefault("y", at.getY());
        final double z = (double) fields.getOrDefault("z", at.getZ());
        final boolean onGround = ground == null ? onGround(x, y, z) : ground.equals("ground");
        fields.put("onGround", onGround);
        receive(player, id, fields, now);
        player.moveTo(x, y, z, onGround);
        final int ticks = clientTicks.merge(player, 1, Integer::sum);
        if (ticks % KEEP_ALIVE_TICKS == 0) {
            send(player, Server.KEEP_ALIVE, Map.of("id", (long) ticks));
        }
        now = lastFlying + TICK / 2;
    }

    /** The client turns by mouse counts as a vanilla client does, in floats; an unchanged rotation sends a plain flying packet. */
    private void mouse(final int dx, final int dy) {
        final float f = player.sensitivity * 0.6F + 0.2F;
        final float step = f * f * f * 8.0F;
        final float yaw = (float) (player.yaw + (double) (dx * step) * 0.15D);
        final float pitch = Math.max(-90.0F, Math.min(90.0F, (float) (player.pitch + (double) (dy * step) * 0.15D)));
        if (yaw == player.yaw && pitch == player.pitch) {
            flying(Client.FLYING, null);
        } else {
            flying(Client.LOOK, null, "yaw", yaw, "pitch", pitch);
        }
    }

    private Map<String, Object> flyingFields(final byte id, final boolean onGround, final Object... values) {
        final Map<String, Object> fields = new HashMap<>();
        for (int n = 0; n < values.length; n += 2) {
            fields.put((String) values[n], values[n + 1]);
        }
        fields.put("onGround", onGround);
        fields.put("position", id == Client.POSITION || id == Client.POSITION_LOOK);
        fields.put("look", id == Client.LOOK || id == Client.POSITION_LOOK);
        fields.putIfAbsent("yaw", player.yaw);
        fields.putIfAbsent("pitch", player.pitch);
        player.yaw = (float) fields.get("yaw");
        player.pitch = (float) fields.get("pitch");
        return fields;
    }

    /** What an honest client reports: its feet rest on a block boundary above a solid block. */
    private boolean onGround(final double x, final double y, final double z) {
        if (Math.abs(y - Math.rint(y)) > 1.0E-6) {
            return false;
        }
        for (final double dx : new double[]{-0.3, 0.3}) {
            for (final double dz : new double[]{-0.3, 0.3}) {
                if (world().getBlockAt((int) Math.floor(x + dx), (int) Math.rint(y) - 1, (int) Math.floor(z + dz)).getType().isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void receive(final StandInPlayer from, final byte id, final Map<String, Object> fields, final long time) {
        deliverReplies(time);
        PacketEvents.get().callReceive(new PacketPlayReceiveEvent(from, new NMSPacket(fields), id, time));
    }

    /** The server sends a packet; the client answers keep-alives and transactions after their reply delays. */
    private void send(final Player to, final byte id, final Map<String, Object> fields) {
        PacketEvents.get().callSend(new PacketPlaySendEvent(to, new NMSPacket(fields), id, now));
        if (id == Server.CLOSE_WINDOW) {
            console.println("[Server] " + to.getName() + "'s window was closed");
        }
        final long delay = id == Server.KEEP_ALIVE ? keepAliveDelay : replyDelay;
        if (delay >= 0 && (id == Server.KEEP_ALIVE || id == Server.TRANSACTION)) {
            replies.add(new Object[]{now + delay, sequence++, to, id == Server.KEEP_ALIVE ? Client.KEEP_ALIVE : Client.TRANSACTION,
                    Map.of("id", fields.get("id"))});
        }
    }

    @SuppressWarnings("unchecked")
    private void deliverReplies(final long until) {
        while (!replies.isEmpty() && (long) replies.peek()[0] <= until) {
            final Object[] reply = replies.poll();
            if (players.containsValue(reply[2])) {
                PacketEvents.get().callReceive(new PacketPlayReceiveEvent((Player) reply[2], new NMSPacket(reply[4]), (byte) reply[3],
                        (long) reply[0]));
            }
        }
    }

    private StandInWorld world() {
        return player == null ? worlds.get("world") : (StandInWorld) player.getWorld();
    }

    private static int i(final String s) {
        return Integer.parseInt(s);
    }

    private static long l(final String s) {
        return Long.parseLong(s);
    }

    private static double d(final String s) {
        return Double.parseDouble(s);
    }

    private static float f(final String s) {
        return Float.parseFloat(s);
    }

    private static boolean on(final String s) {
        return s.equals("on");
    }

    public void callEvent(final Event event) {
        // Handlers run in registration order, with no regard to EventPriority or ignoreCancelled,
        // and a failing handler stops the call by throwing. Bukkit sorts handlers by priority,
        // skips ignoreCancelled handlers for cancelled events, and logs a handler's exception
        // instead of passing it on.
        for (final Object[] handler : handlers) {
            final Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (final InvocationTargetException e) {
                    throw new IllegalStateException("event handler failed: " + method, e.getCause());
                }
            }
        }
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin owner) {
        // Only public methods, inherited ones included, are scanned, and the owner is ignored.
        // Bukkit also registers non-public @EventHandler methods declared by the listener class,
        // and ties the handlers to the plugin so they can be unregistered.
        for (final Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Object[]{listener, method});
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public CommandSender getConsoleSender() {
        return this;
    }

    @Override
    public String getBukkitVersion() {
        return version;
    }

    @Override
    public double[] getTPS() {
        // All three entries hold the one scripted value, whereas Paper's getTPS gives averages
        // over the last 1, 5 and 15 minutes.
        return new double[]{tps, tps, tps};
    }

    @Override
    public void sendMessage(final String message) {
        console.println(message);
    }

    @Override
    public boolean hasPermission(final String permission) {
        return true;
    }
}
