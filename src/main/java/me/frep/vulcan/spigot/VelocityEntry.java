package me.frep.vulcan.spigot;

/** One velocity the server sent the player, and the transaction that confirms the client got it. */
public class VelocityEntry {

    private final double x;
    private final double y;
    private final double z;
    /**
     * This is the id sendTransaction returned. handleTransaction matches the client's answer
     * against it.
     */
    private final int transactionId;
    /** The tick the client answered the transaction, Integer.MAX_VALUE until then. */
    private int confirmTick = Integer.MAX_VALUE;

    public VelocityEntry(final double x, final double y, final double z, final int transactionId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.transactionId = transactionId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getTransactionId() {
        return transactionId;
    }

    /** The client answered the transaction sent with this velocity. */
    public boolean isConfirmed(final Object... args) {
        // Integer.MAX_VALUE marks an entry that has not been confirmed.
        return confirmTick != Integer.MAX_VALUE;
    }

    public int getConfirmTick() {
        return confirmTick;
    }

    public void confirm(final int tick) {
        confirmTick = tick;
    }
}
