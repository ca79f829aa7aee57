/*
 * Sends a wrapped packet to one player through PacketEvents; the first argument is never read, and
 * the player and packet must come second and third.
 */
package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.PacketEvents;
import io.github.retrooper.packetevents.packetwrappers.SendableWrapper;
import org.bukkit.entity.Player;

public final class PacketSender {

    private PacketSender() {
    }

    /** [0] key, [1] Player, [2] the packet to send them. */
    public static void sendPacket(final Object... args) {
        PacketEvents.get().getPlayerUtils().sendPacket((Player) args[1], (SendableWrapper) args[2]);
    }
}
