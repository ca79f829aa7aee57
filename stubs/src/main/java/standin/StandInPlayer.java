// Part of the server stand-in: the Minecraft server's part, reduced to what the plugin asks about.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A connected player: the state the server keeps of them, as the script sets it and their packets move it. */
public class StandInPlayer extends StandInEntity implements Player, PlayerInventory {

    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final List<String> messages = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack hand = new ItemStack(org.bukkit.Material.AIR);
    private ItemStack boots;
    private ItemStack chestplate;
    private boolean flying, allowFlight, gliding, swimming, sleeping, blocking;
    private double health = 20.0;
    private int foodLevel = 20;
    private double movementSpeed = 0.1;
    /** The client's own movement, for the script line walk. */
    final StandInPhysics physics = new StandInPhysics();
    /** The rotation the client last sent. */
    float yaw;
    float pitch;
    /** The client's mouse sensitivity option (0.0 to 1.0 for 0 to 200 %). */
    float sensitivity = 0.5F;

    public StandInPlayer(final int id, final String name, final World world, final double x, final double y, final double z) {
        super(id, EntityType.PLAYER, world, x, y, z);
        this.name = name;
    }

    /** The client moved: the server takes the position and counts the fall as the client reports its ground. */
    void moveTo(final double newX, final double newY, final double newZ, final boolean onGround) {
        if (newY < y) {
            fallDistance += (float) (y - newY);
        }
        if (onGround) {
            fallDistance = 0.0F;
        }
        x = newX;
        y = newY;
        z = newZ;
    }

    void setWorld(final World world) {
        this.world = world;
    }

    void setVehicle(final StandInEntity vehicle) {
        this.vehicle = vehicle;
    }

    void setGameMode(final GameMode gameMode) {
        this.gameMode = gameMode;
    }

    void setFlying(final boolean flying) {
        this.flying = flying;
    }

    void setAllowFlight(final boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    void setGliding(final boolean gliding) {
        this.gliding = gliding;
    }

    void setSwimming(final boolean swimming) {
        this.swimming = swimming;
    }

    void setSleeping(final boolean sleeping) {
        this.sleeping = sleeping;
    }

    void setBlocking(final boolean blocking) {
        this.blocking = blocking;
    }

    void setHealth(final double health) {
        this.health = health;
    }

    void setFoodLevel(final int foodLevel) {
        this.foodLevel = foodLevel;
    }

    void setMovementSpeed(final double movementSpeed) {
        this.movementSpeed = movementSpeed;
    }

    void setEffect(final PotionEffectType type, final int level) {
        if (level <= 0) {
            effects.remove(type);
        } else {
            effects.put(type, new PotionEffect(type, level - 1));
        }
    }

    void setHand(final ItemStack hand) {
        this.hand = hand;
    }

    void setBoots(final ItemStack boots) {
        this.boots = boots;
    }

    void setChestplate(final ItemStack chestplate) {
        this.chestplate = chestplate;
    }

    void addPermission(final String permission) {
        permissions.add(permission);
    }

    /** The chat lines this player was sent. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(final String message) {
        messages.add(message);
        // Every message is also echoed to the console, which Bukkit does not do for messages sent
        // to a player.
        org.bukkit.Bukkit.getConsoleSender().sendMessage("[Server] " + name + " receives: " + message);
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Only permissions the script added with op count here. Bukkit also answers an unset
        // permission from its registered default, so operators hold op-default permissions without
        // having them set.
        return permissions.contains(permission);
    }

    @Override
    public ItemStack getItemInHand() {
        return hand;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public boolean isDead() {
        return health <= 0.0;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public boolean isSwimming() {
        return swimming;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }

    @Override
    public PlayerInventory getInventory() {
        return this;
    }

    @Override
    public ItemStack getBoots() {
        return boots;
    }

    @Override
    public ItemStack getChestplate() {
        return chestplate;
    }

    @Override
    public AttributeInstance getAttribute(final Attribute attribute) {
        // The attribute argument is ignored, so every attribute reports the scripted movement
        // speed with a default of 0.1. Bukkit returns the instance for the attribute asked for, or
        // null when the entity lacks it.
        return new AttributeInstance() {
            @Override
            public double getValue() {
                return movementSpeed;
            }

            @Override
            public double getDefaultValue() {
                return 0.1;
            }
        };
    }
}
