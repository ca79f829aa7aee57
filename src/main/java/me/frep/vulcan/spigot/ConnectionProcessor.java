package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.PacketEvents;
import io.github.retrooper.packetevents.packetwrappers.play.in.keepalive.WrappedPacketInKeepAlive;
import io.github.retrooper.packetevents.packetwrappers.play.in.transaction.WrappedPacketInTransaction;
import io.github.retrooper.packetevents.packetwrappers.play.out.transaction.WrappedPacketOutTransaction;
import java.util.LinkedHashMap;
import java.util.Map;

/** The player's latency, from the server's keep-alives and the transactions the plugin sends. */
public class ConnectionProcessor {

    private final PlayerData data;
    /**
     * This maps keep-alive id to the time it was sent.
     */
    private final Map<Long, Long> keepAlives = new LinkedHashMap<>();
    /** Transactions sent and not answered yet: id to {time sent, tick sent}. */
    private final Map<Integer, long[]> transactions = new LinkedHashMap<>();
    /**
     * Ids run down from -1 to Short.MIN_VALUE, then start at -1 again.
     */
    private short nextId = -1;
    private int ping, transactionPing, pingTicks, transactionTick;

    public ConnectionProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        if (packet.isFlying()) {
            // One transaction goes out for each flying packet.
            sendTransaction();
        } else if (packet.isKeepAlive()) {
            // Removing the entry means each id is answered once. Unknown ids are ignored.
            final Long sent = keepAlives.remove(new WrappedPacketInKeepAlive(packet.getRawPacket()).getId());
            if (sent != null) {
                ping = (int) (data.getCurrentTime() - sent);
            }
        } else if (packet.isTransaction()) {
            final int id = new WrappedPacketInTransaction(packet.getRawPacket()).getActionNumber();
            final long[] sent = transactions.get(id);
            // The entry stays until handlePost, so the checks still see this answer as owed while
            // they run.
            if (sent != null) {
                transactionPing = (int) (data.getCurrentTime() - sent[0]);
                // This is the number of ticks between sending and the answer.
                pingTicks = (int) (data.getTicks() - sent[1]);
                transactionTick = data.getTicks();
                data.getVelocityProcessor().handleTransaction(id);
            }
        }
    }

    /** Removes the transactions answered by the packet; done after the checks have seen it. */
    public void handlePost(final Packet packet) {
        if (packet.isTransaction()) {
            transactions.remove(new WrappedPacketInTransaction(packet.getRawPacket()).getActionNumber());
        }
    }

    /** The server sent a keep-alive. */
    public void handleKeepAlive(final long id, final long time) {
        keepAlives.put(id, time);
    }

    /** Sends the player a transaction and returns its id. */
    public int sendTransaction() {
        final int id = nextId;
        // After the wrap, ids repeat. A new put replaces any unanswered entry with the same id.
        nextId = (short) (nextId == Short.MIN_VALUE ? -1 : nextId - 1);
        transactions.put(id, new long[]{data.getCurrentTime(), data.getTicks()});
        PacketEvents.get().getPlayerUtils().sendPacket(data.getPlayer(), new WrappedPacketOutTransaction(0, (short) id, false));
        return id;
    }

    /** Ping in ms from the keep-alives. */
    public int getPing(final Object... args) {
        return ping;
    }

    /** Ping in ms from the transactions. */
    public int getTransactionPing(final Object... args) {
        return transactionPing;
    }

    public int getPingTicks(final Object... args) {
        return pingTicks;
    }

    public int getTicksSinceTransaction(final Object... args) {
        return data.getTicks() - transactionTick;
    }

    /** The id of the oldest transaction not answered yet: the answer the client owes next. */
    public int getTransactionId(final Object... args) {
        // With nothing pending, this returns the id the next transaction will take.
        return transactions.isEmpty() ? nextId : transactions.keySet().iterator().next();
    }
}
