/*
 * Feeds every packet event for a player with data into that player's PlayerData. Received packets
 * are wrapped as a Packet carrying their id, raw packet and timestamp, and go through
 * PlayerData.handle. Four kinds of sent packets are decoded and reported straight to processors:
 * velocity aimed at the player's own entity, explosion knockback, server-set positions and
 * keep-alives. Events for players the manager holds no data for are dropped.
 */
package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.event.PacketListenerAbstract;
import io.github.retrooper.packetevents.event.impl.PacketPlayReceiveEvent;
import io.github.retrooper.packetevents.event.impl.PacketPlaySendEvent;
import io.github.retrooper.packetevents.packettype.PacketType;
import io.github.retrooper.packetevents.packetwrappers.play.out.entityvelocity.WrappedPacketOutEntityVelocity;
import io.github.retrooper.packetevents.packetwrappers.play.out.explosion.WrappedPacketOutExplosion;
import io.github.retrooper.packetevents.packetwrappers.play.out.keepalive.WrappedPacketOutKeepAlive;
import io.github.retrooper.packetevents.packetwrappers.play.out.position.WrappedPacketOutPosition;

/** Hands the players' packets to their data, and tells it of the packets the server sends them. */
public class PacketListener extends PacketListenerAbstract {

    private final PlayerDataManager players;

    public PacketListener(final PlayerDataManager players) {
        this.players = players;
    }

    @Override
    public void onPacketPlayReceive(final PacketPlayReceiveEvent event) {
        // getPlayerData returns null for a player not in the manager, so packets from players who
        // have no data yet are ignored.
        final PlayerData data = players.getPlayerData(event.getPlayer());
        if (data != null) {
            data.handle(new Packet(event.getPacketId(), event.getNMSPacket(), event.getTimestamp()));
        }
    }

    @Override
    public void onPacketPlaySend(final PacketPlaySendEvent event) {
        final PlayerData data = players.getPlayerData(event.getPlayer());
        if (data == null) {
            return;
        }
        switch (event.getPacketId()) {
            case PacketType.Play.Server.ENTITY_VELOCITY -> {
                final WrappedPacketOutEntityVelocity velocity = new WrappedPacketOutEntityVelocity(event.getNMSPacket());
                // Velocity packets go out for every entity the player can see, so only those for
                // the player's own entity id count as knockback.
                if (velocity.getEntityId() == event.getPlayer().getEntityId()) {
                    data.getVelocityProcessor().handleVelocity(velocity.getVelocityX(), velocity.getVelocityY(),
                            velocity.getVelocityZ(), false, event.getTimestamp());
                }
            }
            case PacketType.Play.Server.EXPLOSION -> {
                final WrappedPacketOutExplosion explosion = new WrappedPacketOutExplosion(event.getNMSPacket());
                // The explosion packet carries no entity id and always moves its receiver; true
                // marks this motion as coming from an explosion.
                data.getVelocityProcessor().handleVelocity(explosion.getPlayerMotionX(), explosion.getPlayerMotionY(),
                        explosion.getPlayerMotionZ(), true, event.getTimestamp());
            }
            case PacketType.Play.Server.POSITION -> {
                final WrappedPacketOutPosition position = new WrappedPacketOutPosition(event.getNMSPacket());
                // The teleport is recorded so that PositionProcessor.move, through isTeleport,
                // treats the client's echo of this position as no move.
                data.getActionProcessor().handleTeleport(position.getX(), position.getY(), position.getZ());
                data.getBlockProcessor().mark(ExemptType.SERVER_POSITION);
            }
            // Each keep-alive id is recorded with the time it was sent.
            case PacketType.Play.Server.KEEP_ALIVE ->
                    data.getConnectionProcessor().handleKeepAlive(new WrappedPacketOutKeepAlive(event.getNMSPacket()).getId(),
                            event.getTimestamp());
            default -> {
            }
        }
    }
}
