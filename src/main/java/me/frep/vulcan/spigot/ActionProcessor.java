/*
 * Keeps one player's action state from the packets that handle receives. Some flags last only one
 * tick: placing, digging, sending an action and sending a slot are set by their packet and cleared
 * by the next movement packet. Other states last until a packet ends them: sneaking, sprinting,
 * sword blocking, an open inventory and a pending teleport. handleTeleport records a position the
 * server set, and the next position packet that matches it clears teleporting. The getters only
 * read this state; the action-tick getters read the shared PlayerData's velocity processor.
 */
package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig;
import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig.PlayerDigType;
import io.github.retrooper.packetevents.packetwrappers.play.in.blockplace.WrappedPacketInBlockPlace;
import io.github.retrooper.packetevents.packetwrappers.play.in.clientcommand.WrappedPacketInClientCommand;
import io.github.retrooper.packetevents.packetwrappers.play.in.entityaction.WrappedPacketInEntityAction;
import io.github.retrooper.packetevents.packetwrappers.play.in.flying.WrappedPacketInFlying;
import org.bukkit.inventory.ItemStack;

/** What the player does: sneaking, sprinting, placing, digging, blocking, inventory, and the server's teleports. */
public class ActionProcessor {

    private final PlayerData data;
    private boolean placing, digging, blocking, sneaking, sprinting, sendingAction, sendingSlot, inventoryOpen, teleporting;
    /**
     * teleportTick starts at -100_000 to mean "no teleport yet", so data.getTicks() minus it is
     * large rather than near zero.
     */
    private int sprintingTicks, teleportTick = -100_000;
    private double teleportX, teleportY, teleportZ;

    public ActionProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        if (packet.isFlying()) {
            placing = false;
            digging = false;
            sendingAction = false;
            sendingSlot = false;
            // Counts movement packets in a row while sprinting; for example, three flying packets
            // after START_SPRINTING give 1, 2, 3, and the first one after STOP_SPRINTING resets it
            // to 0.
            sprintingTicks = sprinting ? sprintingTicks + 1 : 0;
            // Only position-carrying packets have coordinates, so a look-only packet leaves a
            // pending teleport pending.
            if (teleporting && packet.isPosition()) {
                final WrappedPacketInFlying flying = new WrappedPacketInFlying(packet.getRawPacket());
                // isTeleport already requires teleporting, which is true here, so the flag clears
                // only on a matching position.
                teleporting = !isTeleport(flying.getX(), flying.getY(), flying.getZ());
            }
        } else if (packet.isRightClick()) {
            placing = true;
            final WrappedPacketInBlockPlace place = new WrappedPacketInBlockPlace(packet.getRawPacket());
            final ItemStack hand = data.getPlayer().getItemInHand();
            // Direction 255 is an item use not aimed at a block face; with a sword in hand this
            // starts blocking. Nothing else sets blocking, and RELEASE_USE_ITEM or a held-slot
            // change clears it.
            if (place.getDirection() == 255 && hand != null && hand.getType().name().endsWith("_SWORD")) {
                blocking = true;
            }
        } else if (packet.isBlockDig()) {
            digging = true;
            if (new WrappedPacketInBlockDig(packet.getRawPacket()).getDigType() == PlayerDigType.RELEASE_USE_ITEM) {
                blocking = false;
            }
        } else if (packet.isHeldItemSlot()) {
            sendingSlot = true;
            // A slot change puts another item in hand, so any sword block ends.
            blocking = false;
        } else if (packet.isEntityAction()) {
            sendingAction = true;
            switch (new WrappedPacketInEntityAction(packet.getRawPacket()).getAction()) {
                case START_SNEAKING -> sneaking = true;
                case STOP_SNEAKING -> sneaking = false;
                case START_SPRINTING -> sprinting = true;
                case STOP_SPRINTING -> sprinting = false;
                // This action and the client command below both open the inventory; only a
                // close-window packet or closeInventory clears it.
                case OPEN_INVENTORY -> inventoryOpen = true;
                default -> { }
            }
        } else if (packet.isClientCommand()) {
            if (new WrappedPacketInClientCommand(packet.getRawPacket()).getClientCommand()
                    == WrappedPacketInClientCommand.ClientCommand.OPEN_INVENTORY_ACHIEVEMENT) {
                inventoryOpen = true;
            }
        } else if (packet.isCloseWindow()) {
            inventoryOpen = false;
        }
    }

    /** The server set the player's position; it counts as confirmed when the client moves there. */
    public void handleTeleport(final double x, final double y, final double z) {
        teleporting = true;
        teleportX = x;
        teleportY = y;
        teleportZ = z;
        teleportTick = data.getTicks();
    }

    public boolean isPlacing(final Object... args) {
        return placing;
    }

    public boolean isDigging(final Object... args) {
        return digging;
    }

    public boolean isBlocking(final Object... args) {
        return blocking;
    }

    public boolean isSneaking(final Object... args) {
        return sneaking;
    }

    public boolean isSprinting(final Object... args) {
        return sprinting;
    }

    public boolean isSendingAction(final Object... args) {
        return sendingAction;
    }

    public boolean isSendingSlot(final Object... args) {
        return sendingSlot;
    }

    public boolean isInventoryOpen(final Object... args) {
        return inventoryOpen;
    }

    public void closeInventory(final Object... args) {
        inventoryOpen = false;
    }

    public boolean isTeleporting(final Object... args) {
        return teleporting;
    }

    /** The position is where the server set the player, not yet confirmed there: the move that confirms a teleport. */
    public boolean isTeleport(final double x, final double y, final double z) {
        // Each axis may differ by at most 1.0E-4; for example, a teleport to x 10.0 is matched by
        // a client x of 10.00005 but not by 10.001.
        return teleporting && Math.abs(x - teleportX) <= 1.0E-4 && Math.abs(y - teleportY) <= 1.0E-4 && Math.abs(z - teleportZ) <= 1.0E-4;
    }

    public int getSprintingTicks(final Object... args) {
        return sprintingTicks;
    }

    /** Tick stamp of the last motion the server gave the player and the client took (a confirmed velocity). */
    public int getLastActionTick(final Object... args) {
        // The current tick minus the ticks since the last confirmed velocity; for example, at tick
        // 500 with 20 ticks since velocity, this gives 480.
        return data.getTicks() - getTicksSinceAction();
    }

    public int getTicksSinceAction(final Object... args) {
        return data.getVelocityProcessor().getTicksSinceVelocity();
    }

    /** Tick stamp of the last position the server set. */
    public int getSinceTeleportTicks(final Object... args) {
        // Returns the stamp itself, -100_000 before any teleport; subtract it from data.getTicks()
        // for the elapsed ticks.
        return teleportTick;
    }
}
