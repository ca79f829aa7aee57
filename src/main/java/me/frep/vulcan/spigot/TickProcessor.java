package me.frep.vulcan.spigot;

/** When the player last took damage. */
public class TickProcessor {

    private final PlayerData data;
    /**
     * This starts far in the past, so a player never damaged reads as damaged long ago.
     */
    private int damageTick = -100_000;

    public TickProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handleDamage() {
        damageTick = data.getTicks();
    }

    /** Ticks since the player last took damage. */
    public int getTicks(final Object... args) {
        return data.getTicks() - damageTick;
    }
}
