/*
 * Decides whether an exemption (ExemptType) holds for the player right now, for callers of
 * isInAny. applies answers three kinds of exemption. Block exemptions look up a material set in
 * BLOCKS and test the materials the position processor reports around the player. State exemptions
 * are read live from the Bukkit player, their effects and gear, the client version, the world and
 * Config. Event exemptions hold for the type's window of ticks after mark stamped them. handle
 * stamps events from incoming packets, and handleBlockPlace stamps them from placements.
 */
package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig;
import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig.PlayerDigType;
import io.github.retrooper.packetevents.packetwrappers.play.in.blockplace.WrappedPacketInBlockPlace;
import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;
import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity.EntityUseAction;
import io.github.retrooper.packetevents.utils.player.ClientVersion;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/** Tells which exemptions (ExemptType) apply to the player now, from their state, the world and their recent events. */
public class BlockProcessor {

    /** The blocks each block exemption looks for under and beside the player. */
    private static final Map<ExemptType, Set<Material>> BLOCKS = new EnumMap<>(ExemptType.class);

    static {
        // Any exemption with an entry in this map is decided only by these materials in applies,
        // before the switch runs, so giving a type an entry here overrides its switch case.
        BLOCKS.put(ExemptType.ANVIL, EnumSet.of(Material.ANVIL));
        BLOCKS.put(ExemptType.BED, EnumSet.of(Material.RED_BED));
        BLOCKS.put(ExemptType.BELL, EnumSet.of(Material.BELL));
        BLOCKS.put(ExemptType.BUBBLE_COLUMN, EnumSet.of(Material.BUBBLE_COLUMN));
        BLOCKS.put(ExemptType.CAMPFIRE, EnumSet.of(Material.CAMPFIRE));
        BLOCKS.put(ExemptType.CARPET, EnumSet.of(Material.WHITE_CARPET));
        BLOCKS.put(ExemptType.CHAIN, EnumSet.of(Material.CHAIN));
        // SCAFFOLDING counts both for climbing and for its own exemption.
        BLOCKS.put(ExemptType.CLIMBABLE, EnumSet.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING));
        BLOCKS.put(ExemptType.DOOR, EnumSet.of(Material.OAK_DOOR));
        BLOCKS.put(ExemptType.END_ROD, EnumSet.of(Material.END_ROD));
        BLOCKS.put(ExemptType.FARMLAND, EnumSet.of(Material.FARMLAND));
        BLOCKS.put(ExemptType.FENCE, EnumSet.of(Material.OAK_FENCE, Material.COBBLESTONE_WALL));
        BLOCKS.put(ExemptType.FENCE_GATE, EnumSet.of(Material.OAK_FENCE_GATE));
        BLOCKS.put(ExemptType.FROZEN, EnumSet.of(Material.POWDER_SNOW));
        // RED_BED is listed both here and under BED, so a bed nearby makes both apply.
        BLOCKS.put(ExemptType.HALF_BLOCK, EnumSet.of(Material.OAK_SLAB, Material.OAK_STAIRS, Material.RED_BED));
        BLOCKS.put(ExemptType.HONEY, EnumSet.of(Material.HONEY_BLOCK));
        // Groups blocks that also have their own single-block entries, so one test covers all of
        // them.
        BLOCKS.put(ExemptType.ILLEGAL_BLOCK, EnumSet.of(Material.PISTON, Material.SHULKER_BOX, Material.BELL, Material.LECTERN,
                Material.CHAIN, Material.END_ROD, Material.TURTLE_EGG, Material.CAMPFIRE));
        BLOCKS.put(ExemptType.KELP, EnumSet.of(Material.KELP, Material.SEAGRASS));
        BLOCKS.put(ExemptType.LECTERN, EnumSet.of(Material.LECTERN));
        BLOCKS.put(ExemptType.LILY_PAD, EnumSet.of(Material.LILY_PAD));
        BLOCKS.put(ExemptType.PISTON, EnumSet.of(Material.PISTON));
        BLOCKS.put(ExemptType.SCAFFOLDING, EnumSet.of(Material.SCAFFOLDING));
        BLOCKS.put(ExemptType.SHULKER_BOX, EnumSet.of(Material.SHULKER_BOX));
        BLOCKS.put(ExemptType.SLAB, EnumSet.of(Material.OAK_SLAB));
        BLOCKS.put(ExemptType.SLIME, EnumSet.of(Material.SLIME_BLOCK));
        BLOCKS.put(ExemptType.SNOW, EnumSet.of(Material.SNOW));
        BLOCKS.put(ExemptType.SOUL_SAND, EnumSet.of(Material.SOUL_SAND));
        BLOCKS.put(ExemptType.STAIRS, EnumSet.of(Material.OAK_STAIRS));
        BLOCKS.put(ExemptType.SWEET_BERRIES, EnumSet.of(Material.SWEET_BERRY_BUSH));
        BLOCKS.put(ExemptType.TRAPDOOR, EnumSet.of(Material.OAK_TRAPDOOR));
        BLOCKS.put(ExemptType.TURTLE_EGG, EnumSet.of(Material.TURTLE_EGG));
        BLOCKS.put(ExemptType.WALL, EnumSet.of(Material.COBBLESTONE_WALL));
        BLOCKS.put(ExemptType.WEB, EnumSet.of(Material.COBWEB));
    }

    private final PlayerData data;
    /** Tick stamp of the last event of each exemption that has a window. */
    private final Map<ExemptType, Integer> events = new EnumMap<>(ExemptType.class);
    /**
     * True from a START_DESTROY_BLOCK dig until any other dig type, an attack, or a mark of
     * BLOCK_BREAK or CANCELLED_BREAK. AUTOCLICKER holds for as long as it is true.
     */
    private boolean breakingBlock;
    /**
     * Starts at -100_000 so that the first placement under the player is never counted as fast.
     */
    private int lastPlaceBesideTick = -100_000;
    /**
     * The Speed amplifier seen on the previous flying packet; a drop from it marks SPEED_RAN_OUT.
     */
    private int lastSpeed;
    /**
     * Time in ms of the previous flying packet. It is 0 before the first one, and both timing
     * tests skip that case.
     */
    private long lastFlying;

    public BlockProcessor(final PlayerData data) {
        this.data = data;
    }

    /** Records that the event behind the exemption happened now. */
    public void mark(final ExemptType type) {
        // Only the latest stamp is kept, so the window always counts from the most recent event.
        events.put(type, data.getTicks());
        // A finished or cancelled break ends the block breaking that began with the start dig.
        if (type == ExemptType.BLOCK_BREAK || type == ExemptType.CANCELLED_BREAK) {
            breakingBlock = false;
        }
    }

    public void handle(final Packet packet) {
        final Player player = data.getPlayer();
        if (packet.isFlying()) {
            final long now = data.getCurrentTime();
            // For example, flying packets at 1000 and 1010 ms (a 10 ms gap) mark FAST, and a 600
            // ms gap marks LAG_SPIKE; gaps from 15 to 500 ms mark neither.
            if (lastFlying != 0L && now - lastFlying < 15L) {
                mark(ExemptType.FAST);
            }
            if (lastFlying != 0L && now - lastFlying > 500L) {
                mark(ExemptType.LAG_SPIKE);
            }
            lastFlying = now;
            // Stamping each tick the state holds keeps these exemptions live for their window
            // after it ends. FLIGHT and ELYTRA also test the live state, while VEHICLE and ICE
            // rely on the stamp alone through the default case.
            if (player.isFlying()) {
                mark(ExemptType.FLIGHT);
            }
            if (player.isGliding()) {
                mark(ExemptType.ELYTRA);
            }
            if (player.getVehicle() != null) {
                mark(ExemptType.VEHICLE);
            }
            if (data.getPositionProcessor().isNearIce()) {
                mark(ExemptType.ICE);
            }
            final int speed = PlayerUtil.getAmplifier(player, PotionEffectType.SPEED);
            // A fall in the amplifier between two flying packets, for example 2 then 0, marks
            // SPEED_RAN_OUT; a rise only updates lastSpeed.
            if (speed < lastSpeed) {
                mark(ExemptType.SPEED_RAN_OUT);
            }
            lastSpeed = speed;
        } else if (packet.isBlockDig()) {
            final WrappedPacketInBlockDig dig = new WrappedPacketInBlockDig(packet.getRawPacket());
            final PlayerDigType type = dig.getDigType();
            // Every dig packet overwrites the flag, so only a start dig leaves it true.
            breakingBlock = type == PlayerDigType.START_DESTROY_BLOCK;
            if (type == PlayerDigType.STOP_DESTROY_BLOCK || type == PlayerDigType.ABORT_DESTROY_BLOCK) {
                mark(ExemptType.AUTOCLICKER);
            }
            // Releasing a held trident while in liquid is the riptide launch.
            if (type == PlayerDigType.RELEASE_USE_ITEM && holds(Material.TRIDENT) && data.getPositionProcessor().isInLiquid()) {
                mark(ExemptType.RIPTIDE);
            }
        } else if (packet.isRightClick() && new WrappedPacketInBlockPlace(packet.getRawPacket()).getDirection() == 255) {
            if (holds(Material.FIREWORK_ROCKET) && player.isGliding()) {
                mark(ExemptType.FIREWORK);
            }
            if (holds(Material.WATER_BUCKET)) {
                mark(ExemptType.EMPTIED_BUCKET);
            }
        } else if (packet.isUseEntity() && new WrappedPacketInUseEntity(packet.getRawPacket()).getAction() == EntityUseAction.ATTACK) {
            breakingBlock = false;
        }
    }

    /** The player placed a block: stamps placing, building fast under themselves and the placed types. */
    public void handleBlockPlace(final Material type, final int x, final int y, final int z, final boolean cancelled) {
        // A cancelled placement stamps only CANCELLED_PLACE and skips the autoclicker and
        // fast-building stamps.
        if (cancelled) {
            mark(ExemptType.CANCELLED_PLACE);
            return;
        }
        mark(ExemptType.BLOCK_PLACE);
        mark(ExemptType.AUTOCLICKER);
        final PositionProcessor position = data.getPositionProcessor();
        // The block centre (+0.5) must lie within 1.5 of the player on x and z and below the
        // player's y. For example, a player at x 10.3 and y 64.0 with a block at x 9 and y 63
        // gives |9.5 - 10.3| = 0.8, so it counts.
        if (Math.abs(x + 0.5 - position.getX()) < 1.5 && Math.abs(z + 0.5 - position.getZ()) < 1.5 && y < position.getY()) {
            // The stamp is renewed on every such placement, so in a chain placed 5 ticks apart,
            // each placement after the first marks BLOCK_PLACE_FAST.
            if (data.getTicks() - lastPlaceBesideTick < 10) {
                mark(ExemptType.BLOCK_PLACE_FAST);
            }
            lastPlaceBesideTick = data.getTicks();
        }
        // The chain is exclusive, so at most one placed-type exemption is stamped per placement.
        if (BlockUtil.isClimbable(type)) {
            mark(ExemptType.PLACED_CLIMBABLE);
        } else if (type == Material.SLIME_BLOCK) {
            mark(ExemptType.PLACED_SLIME);
        } else if (type == Material.COBWEB) {
            mark(ExemptType.PLACED_WEB);
        }
    }

    private boolean holds(final Material type) {
        final ItemStack hand = data.getPlayer().getItemInHand();
        return hand != null && hand.getType() == type;
    }

    /** [0] ExemptType[]: true when any of them applies now. */
    public boolean isInAny(final Object... args) {
        // Returns on the first type that applies, and an empty array gives false. args[0] must be
        // an ExemptType[], because the cast fails on anything else.
        for (final ExemptType type : (ExemptType[]) args[0]) {
            if (applies(type)) {
                return true;
            }
        }
        return false;
    }

    private boolean recent(final ExemptType type) {
        final Integer tick = events.get(type);
        // The window is inclusive; for example, a stamp at tick 100 with a window of 5 holds
        // through tick 105. A type never stamped never holds.
        return tick != null && data.getTicks() - tick <= type.getWindow();
    }

    private boolean applies(final ExemptType type) {
        final Set<Material> blocks = BLOCKS.get(type);
        final PositionProcessor position = data.getPositionProcessor();
        if (blocks != null) {
            return position.getAround().stream().anyMatch(blocks::contains);
        }
        final Player player = data.getPlayer();
        final ClientVersion client = PlayerUtil.getClientVersion(new Object[]{0L, player});
        switch (type) {
            case ALLOW_FLIGHT:
                return player.getAllowFlight();
            case ATTRIBUTE_MODIFIER:
                final AttributeInstance attribute = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
                // Any modifier that moves the speed away from its default makes this true, because
                // the doubles are compared exactly.
                return attribute != null && attribute.getValue() != attribute.getDefaultValue();
            case AUTOCLICKER:
                return breakingBlock || recent(type);
            case BOAT:
                return player.getVehicle() instanceof Boat || nearby(EntityType.BOAT);
            case CHUNK:
                // Floor the coordinate first, then shift by 4 to get the chunk; for example, x
                // -0.5 floors to -1, and -1 >> 4 is chunk -1.
                return !player.getWorld().isChunkLoaded((int) Math.floor(position.getX()) >> 4, (int) Math.floor(position.getZ()) >> 4);
            case CINEMATIC:
                return data.getRotationProcessor().isCinematic();
            case CLIENT_VERSION:
                // True only for resolved clients on 1.9 or newer.
                return client != ClientVersion.UNRESOLVED && !client.isOlderThan(ClientVersion.v_1_9);
            case COLLIDING_VERTICALLY:
                return position.getSinceBlockAboveTicks() == 0;
            case COMBO_MODE:
                return Config.comboMode;
            case CREATIVE:
                return player.getGameMode() == GameMode.CREATIVE;
            case DEAD:
                return player.isDead() || player.getHealth() <= 0.0;
            case DEPTH_STRIDER:
                return enchanted(player.getInventory().getBoots(), Enchantment.DEPTH_STRIDER);
            case DOLPHINS_GRACE:
                return PlayerUtil.getAmplifier(player, PotionEffectType.DOLPHINS_GRACE) > 0;
            case ELYTRA:
                final ItemStack chest = player.getInventory().getChestplate();
                // && binds tighter than ||, so this holds when an elytra is worn or ELYTRA was
                // stamped within its window.
                return chest != null && chest.getType() == Material.ELYTRA || recent(type);
            case ENTITY_COLLISION:
                return position.getNearbyEntities() != null && !position.getNearbyEntities().isEmpty();
            case FLIGHT:
                return player.isFlying() || player.getAllowFlight() || recent(type);
            case FULLY_STUCK:
                // allMatch on an empty list is true, so no blocks inside counts as fully stuck,
                // while PARTIALLY_STUCK's anyMatch gives false for the same list.
                return position.getInside().stream().allMatch(Material::isSolid);
            case FULLY_SUBMERGED:
                return BlockUtil.isWater(player.getWorld().getBlockAt((int) Math.floor(position.getX()),
                        (int) Math.floor(position.getY() + 1.62), (int) Math.floor(position.getZ())).getType());
            case GLIDING:
                return player.isGliding();
            case HIGH_JUMP_BOOST:
                // An amplifier above 2 counts as high; JUMP_BOOST below needs only one above 0.
                return PlayerUtil.getAmplifier(player, PotionEffectType.JUMP) > 2;
            case HIGH_SPEED:
                return PlayerUtil.getAmplifier(player, PotionEffectType.SPEED) > 2;
            case JOINED_CHUNK_LOAD:
                // Holds only while both the JOINED event is within its window and the player's
                // chunk is unloaded.
                return recent(ExemptType.JOINED) && applies(ExemptType.CHUNK);
            case JUMP_BOOST:
                return PlayerUtil.getAmplifier(player, PotionEffectType.JUMP) > 0;
            case LEVITATION:
                return PlayerUtil.getAmplifier(player, PotionEffectType.LEVITATION) > 0;
            case LIQUID:
                return position.isInLiquid() || position.getAround().stream().anyMatch(BlockUtil::isLiquid);
            case LOW_HEALTH:
                return player.getHealth() <= Config.lowHealth;
            case NEAR_GROUND:
                return !position.isTouchingGround() && position.scan(0.0, -0.5, 0.0).stream().anyMatch(Material::isSolid);
            case NEAR_SOLID:
                return position.scan(0.3, 0.01, 1.0).stream().anyMatch(Material::isSolid);
            case PARTIALLY_STUCK:
                return position.getInside().stream().anyMatch(Material::isSolid);
            case PLACING:
                return data.getActionProcessor().isPlacing();
            case SERVER_VERSION:
                return ServerUtil.isNewerVersion();
            case SHULKER:
                return nearby(EntityType.SHULKER);
            case SLEEPING:
                return player.isSleeping();
            case SLOW_FALLING:
                return PlayerUtil.getAmplifier(player, PotionEffectType.SLOW_FALLING) > 0;
            case SOUL_SPEED:
                return enchanted(player.getInventory().getBoots(), Enchantment.SOUL_SPEED)
                        && position.getAround().contains(Material.SOUL_SAND);
            case SPECTATOR:
                return player.getGameMode() == GameMode.SPECTATOR;
            case SWIMMING:
                return player.isSwimming();
            case SWIMMING_ON_OLD_VERSION:
                // The Bukkit version is split on "." and "-", and the second part is taken as the
                // minor version; for example, "1.16.5-R0.1-SNAPSHOT" gives 16.
                return client.isOlderThan(ClientVersion.v_1_13) && Integer.parseInt(Bukkit.getBukkitVersion().split("[.-]")[1]) >= 13
                        && position.isInLiquid();
            case TPS:
                // The first entry of getTPS is its shortest-term average.
                return Bukkit.getTPS()[0] < Config.minimumTps;
            case VELOCITY:
                // VELOCITY uses the velocity processor's tick rather than the events map, but
                // keeps the same inclusive window.
                return data.getTicks() - data.getVelocityProcessor().getLastVelocityTick() <= type.getWindow();
            case VIAVERSION_SNOW:
                return viaVersion(client) && position.getAround().contains(Material.SNOW);
            case VIAVERSION_STAIR:
                return viaVersion(client) && position.getAround().contains(Material.OAK_STAIRS);
            case VOID:
                return position.getY() < 0.0;
            default:
                // Every other type is an event exemption, so a type with no case here applies only
                // after something calls mark for it.
                return recent(type);
        }
    }

    /** An older client on a newer server, through protocol translation. */
    private static boolean viaVersion(final ClientVersion client) {
        // True for a resolved client older than 1.9 on a server that ServerUtil reports as newer.
        return client != ClientVersion.UNRESOLVED && client.isOlderThan(ClientVersion.v_1_9) && ServerUtil.isNewerVersion();
    }

    private boolean nearby(final EntityType type) {
        final var entities = data.getPositionProcessor().getNearbyEntities();
        // A null entity list counts as no entity nearby.
        return entities != null && entities.stream().anyMatch(entity -> entity.getType() == type);
    }

    private static boolean enchanted(final ItemStack item, final Enchantment enchantment) {
        return item != null && item.getEnchantmentLevel(enchantment) > 0;
    }
}
