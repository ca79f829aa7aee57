package me.frep.vulcan.spigot.check;

import me.frep.vulcan.spigot.Config;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.VulcanPlugin;
import me.frep.vulcan.spigot.check.api.CheckInfo;

/** Base of every check: one instance per check and player, fed every packet of that player through handle. */
public abstract class AbstractCheck {

    /**
     * This is static, so one value is shared by every check of every player.
     */
    private static int flowCounter;

    protected final PlayerData data;
    protected double maxBuffer;
    protected double bufferDecrease;
    private final CheckInfo info;
    private double buffer;

    public AbstractCheck(final PlayerData data) {
        this.data = data;
        // This is null when the subclass has no CheckInfo annotation.
        this.info = getClass().getAnnotation(CheckInfo.class);
        // These values are read once per check instance, that is, per player.
        this.maxBuffer = Config.getCheckValue(this, "max-buffer");
        this.bufferDecrease = Config.getCheckValue(this, "buffer-decrease");
    }

    /** [0] the dispatcher's key, [1] the Packet. */
    public abstract void handle(Object[] args);

    public CheckInfo getInfo() {
        return info;
    }

    public double increaseBuffer(final Object... args) {
        // Each call adds 1 and returns the new value. There is no upper bound here.
        return ++buffer;
    }

    public void decreaseBuffer(final Object... args) {
        // The buffer is floored at 0 and never goes negative.
        buffer = Math.max(0.0, buffer - bufferDecrease);
    }

    public void decreaseBufferBy(final Object... args) {
        buffer = Math.max(0.0, buffer - ((Number) args[0]).doubleValue());
    }

    public void resetBuffer(final Object... args) {
        buffer = 0.0;
    }

    /** Records a violation of this check with the info text of args (the first String, "" when none). */
    public void fail(final Object... args) {
        String info = "";
        // A first argument that is not a String is ignored, and the info stays empty.
        if (args != null && args.length > 0 && args[0] instanceof String) {
            info = (String) args[0];
        }
        VulcanPlugin.INSTANCE.getAlertManager().handleAlert(this, 0L, data, info);
    }

    /** args: one ExemptType or an ExemptType[]; true when any applies. */
    public boolean isExempt(final Object... args) {
        // args[0] must be an ExemptType or an ExemptType[]. Anything else throws
        // ClassCastException, and no arguments throws ArrayIndexOutOfBoundsException.
        final ExemptType[] types = args[0] instanceof ExemptType ? new ExemptType[]{(ExemptType) args[0]} : (ExemptType[]) args[0];
        // The array is wrapped so it reaches isInAny as a single argument.
        return data.getBlockProcessor().isInAny(new Object[]{types});
    }

    /** The movement must not be checked: bypass permission, or a server teleport not yet confirmed. */
    public boolean shouldSkip(final Object... args) {
        return data.getPlayer().hasPermission("security.bypass") || data.getActionProcessor().isTeleporting();
    }

    /** The time the packet being handled went through the network, in ms. */
    public long getCurrentTime(final Object... args) {
        return data.getCurrentTime();
    }

    public int getTicks(final Object... args) {
        return data.getTicks();
    }

    /** Ticks since the player's last attack. */
    public int getDelayTicks(final Object... args) {
        return data.getCombatProcessor().getTicksSinceAttack();
    }

    /** [0] n: the player attacked within the last n ticks. */
    public boolean withinTicks(final Object... args) {
        // This is inclusive: an attack exactly n ticks ago counts.
        return getDelayTicks() <= ((Number) args[0]).intValue();
    }

    /** [0] tick stamp, [1] key, [2] n: more than n ticks have passed since the stamp. */
    public boolean elapsed(final Object... args) {
        // args[1] is not read. The comparison is strict: exactly n ticks since the stamp is not
        // elapsed.
        return getTicks() - ((Number) args[0]).intValue() > ((Number) args[2]).intValue();
    }

    public static int getFlowCounter(final Object... args) {
        return flowCounter;
    }

    public static void setFlowCounter(final Object... args) {
        flowCounter = ((Number) args[0]).intValue();
    }
}
