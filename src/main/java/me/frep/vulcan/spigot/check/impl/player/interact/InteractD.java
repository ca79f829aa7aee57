/*
 * Flags a block placement whose against-block is air or is not next to the placed block, and
 * reports the against-block material. It uses the same key derivation and InteractE flow-state
 * switch as InteractC. With a null state only block-place packets are read; otherwise the packet
 * is cast straight to the event.
 */
package me.frep.vulcan.spigot.check.impl.player.interact;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;

@CheckInfo(name = "Interact", type = 'D', experimental = false, description = "Invalid block placement.")
public class InteractD extends AbstractCheck {

    /**
     * Static and shared by all instances; it starts null, so the static block leaves it null.
     */
    private static String flowToken;

    static {
        if (getFlowToken() != null) {
            setFlowToken("");
        }
    }

    public InteractD(PlayerData checkData) {
        super(checkData);
    }

    @Override
    public void handle(Object[] args) {
        long key = (Long) args[0];
        Packet packet = (Packet) args[1];
        // XOR with fixed constants gives the keys passed on to isBlockPlace and fail.
        long placeKey = key ^ 0x6c5cbca30146L, failKey = key ^ 0x79cf5ff75a12L;
        String[] state = InteractE.getFlowState();

        Object target = packet;
        if (state == null) {
            if (!packet.isBlockPlace(new Object[]{placeKey})) return;
            target = packet.getRawPacket(new Object[0]).getBukkitEvent(new Object[0]);
        }
        BlockPlaceEvent event = (BlockPlaceEvent) target;

        // a block goes against a face of a block that is there: not against air, and next to it
        Block against = event.getBlockAgainst();
        boolean invalid = against.getType() == Material.AIR || against.getFace(event.getBlockPlaced()) == null;

        // A non-positive key stops any fail here, even for an invalid placement.
        if (key > 0L && invalid) {
            fail(new Object[]{String.valueOf(against.getType()), failKey});
        }
    }

    public static void setFlowToken(String token) {
        flowToken = token;
    }

    public static String getFlowToken() {
        return flowToken;
    }
}
