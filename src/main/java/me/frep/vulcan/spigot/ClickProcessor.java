package me.frep.vulcan.spigot;

/** The time between the player's swings. */
public class ClickProcessor {

    private final PlayerData data;
    private long lastSwing;
    private long delay;

    public ClickProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        if (packet.isArmAnimation()) {
            // The delay is taken before lastSwing moves. The first swing measures from 0, so it
            // gives the whole clock value.
            delay = data.getCurrentTime() - lastSwing;
            lastSwing = data.getCurrentTime();
        }
    }

    /** ms between the last two swings. */
    public long getDelay(final Object... args) {
        return delay;
    }
}
