package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.packettype.PacketType.Play.Client;
import io.github.retrooper.packetevents.packetwrappers.NMSPacket;
import org.bukkit.event.block.BlockPlaceEvent;

/** One packet from the player, or a block the server let them place, as the checks see it. */
public class Packet {

    /** Not a wire packet: a BlockPlaceEvent handed on as a packet. */
    private static final byte PLACE_EVENT = -1;

    /**
     * Wire packets keep the library's id; PLACE_EVENT marks the ones built from a BlockPlaceEvent.
     */
    private final byte id;
    private final NMSPacket raw;
    private final long timestamp;

    public Packet(final byte id, final NMSPacket raw, final long timestamp) {
        this.id = id;
        this.raw = raw;
        this.timestamp = timestamp;
    }

    public Packet(final BlockPlaceEvent event, final long timestamp) {
        // The event rides in the NMSPacket slot so the one constructor serves both. isBlockPlace
        // tells it apart from wire packets.
        this(PLACE_EVENT, new NMSPacket(event), timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public NMSPacket getRawPacket(final Object... args) {
        return raw;
    }

    /** A flying packet that carries a position. */
    public boolean isPosition(final Object... args) {
        // POSITION_LOOK counts as both a position and a rotation.
        return id == Client.POSITION || id == Client.POSITION_LOOK;
    }

    /** Any flying packet: one per client tick. */
    public boolean isFlying(final Object... args) {
        // This counts every id from FLYING through POSITION_LOOK. It holds only while the flying
        // ids sit together in that range.
        return id >= Client.FLYING && id <= Client.POSITION_LOOK;
    }

    /** A flying packet that carries a rotation. */
    public boolean isRotation(final Object... args) {
        return id == Client.LOOK || id == Client.POSITION_LOOK;
    }

    public boolean isUseEntity(final Object... args) {
        return id == Client.USE_ENTITY;
    }

    public boolean isArmAnimation(final Object... args) {
        return id == Client.ARM_ANIMATION;
    }

    public boolean isBlockDig(final Object... args) {
        return id == Client.BLOCK_DIG;
    }

    /** The server let the player place a block: the raw packet holds the BlockPlaceEvent. */
    public boolean isBlockPlace(final Object... args) {
        return id == PLACE_EVENT;
    }

    /** The client's block-place / use-item packet. */
    public boolean isRightClick(final Object... args) {
        // This differs from isBlockPlace: it is the client's request, which the server may still
        // refuse.
        return id == Client.BLOCK_PLACE;
    }

    public boolean isVehicleMove(final Object... args) {
        return id == Client.VEHICLE_MOVE;
    }

    public boolean isSteerVehicle(final Object... args) {
        return id == Client.STEER_VEHICLE;
    }

    public boolean isHeldItemSlot(final Object... args) {
        return id == Client.HELD_ITEM_SLOT;
    }

    public boolean isEntityAction(final Object... args) {
        return id == Client.ENTITY_ACTION;
    }

    public boolean isKeepAlive(final Object... args) {
        return id == Client.KEEP_ALIVE;
    }

    public boolean isClientCommand(final Object... args) {
        return id == Client.CLIENT_COMMAND;
    }

    public boolean isTransaction(final Object... args) {
        return id == Client.TRANSACTION;
    }

    public boolean isWindowClick(final Object... args) {
        return id == Client.WINDOW_CLICK;
    }

    public boolean isCloseWindow() {
        return id == Client.CLOSE_WINDOW;
    }

    /** A tab-complete packet. */
    public boolean isTabComplete(final Object... args) {
        return id == Client.TAB_COMPLETE;
    }
}
