/*
 * Holds one player's processors, checks and violation counts. handle is the entry for every
 * packet. It stamps the packet's time, counts flying packets as ticks, and runs the processors in
 * a fixed order, since some read others' state. It then hands the packet to each check and finally
 * calls connectionProcessor.handlePost. Violations are counted per check class, and the computeA
 * to computeD methods sum them by package-name fragment.
 */
package me.frep.vulcan.spigot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.CheckManager;
import org.bukkit.entity.Player;

/** One player's state: the server-side player, the processors that follow their packets, and their checks. */
public class PlayerData {

    /** Handed to every check with each packet. */
    private static final long KEY = 0x5ec0_7e1d_0001L;

    private final Player player;
    /**
     * Field initializers run before the constructor body, so every processor gets this while
     * player is still null; getPlayer must not be relied on while they are being built.
     */
    private final PositionProcessor positionProcessor = new PositionProcessor(this);
    private final RotationProcessor rotationProcessor = new RotationProcessor(this);
    private final ActionProcessor actionProcessor = new ActionProcessor(this);
    private final VelocityProcessor velocityProcessor = new VelocityProcessor(this);
    private final ConnectionProcessor connectionProcessor = new ConnectionProcessor(this);
    private final CombatProcessor combatProcessor = new CombatProcessor(this);
    private final ClickProcessor clickProcessor = new ClickProcessor(this);
    private final TickProcessor tickProcessor = new TickProcessor(this);
    private final BlockProcessor blockProcessor = new BlockProcessor(this);
    private final MovementProcessor movementProcessor = new MovementProcessor(this);
    /**
     * Per check class, not per instance, so two checks of the same class share one count.
     */
    private final Map<Class<?>, Integer> violations = new HashMap<>();
    private final List<AbstractCheck> checks;
    private long joinTime;
    private long currentTime;
    /**
     * Number of flying packets, which the client sends once per tick; the tick stamps and since()
     * in PositionProcessor count in these.
     */
    private int ticks;

    public PlayerData(final Player player) {
        this.player = player;
        // Checks are loaded last, once the player and every processor exist.
        this.checks = CheckManager.loadChecks(this);
    }

    /** Updates the processors with the packet, then hands it to every check. */
    public void handle(final Packet packet) {
        currentTime = packet.getTimestamp();
        if (joinTime == 0L) {
            joinTime = currentTime;
        }
        // Counted before the processors run, so stamps taken for this packet carry the new tick.
        // For example, on the third flying packet ticks becomes 3, groundTick is stamped 3, and
        // getAirTicks returns 0.
        if (packet.isFlying()) {
            ticks++;
        }
        // Position runs before movement because MovementProcessor reads this packet's position
        // deltas.
        positionProcessor.handle(packet);
        rotationProcessor.handle(packet);
        actionProcessor.handle(packet);
        velocityProcessor.handle(packet);
        connectionProcessor.handle(packet);
        combatProcessor.handle(packet);
        clickProcessor.handle(packet);
        movementProcessor.handle(packet);
        blockProcessor.handle(packet);
        // Checks run after every processor, so they see state already updated by this packet.
        for (final AbstractCheck check : checks) {
            check.handle(new Object[]{KEY, packet});
        }
        connectionProcessor.handlePost(packet);
    }

    public Player getPlayer(final Object... args) {
        return player;
    }

    public List<AbstractCheck> getChecks() {
        return checks;
    }

    public int getTicks() {
        return ticks;
    }

    /** The time of the packet being handled, in ms. */
    public long getCurrentTime() {
        return currentTime;
    }

    /** When the player joined: the time of their first packet, in ms. */
    public long getJoinTime(final Object... args) {
        return joinTime;
    }

    /** Counts one more violation of the check's class and returns the count. */
    public int addViolation(final AbstractCheck check) {
        // merge stores 1 for a class's first violation and adds 1 after that, so a third call
        // returns 3.
        return violations.merge(check.getClass(), 1, Integer::sum);
    }

    /** Violations over all combat checks. */
    public int computeA(final Object... args) {
        return sumViolations(".combat.");
    }

    /** Violations over all movement checks. */
    public int computeB(final Object... args) {
        return sumViolations(".movement.");
    }

    /** Violations over all player checks. */
    public int computeC(final Object... args) {
        return sumViolations(".player.");
    }

    /** Violations over all auto-clicker checks. */
    public int computeD(final Object... args) {
        return sumViolations(".autoclicker.");
    }

    private int sumViolations(final String category) {
        // Matches a fragment of the fully qualified class name; a name holding two of the
        // fragments, such as .combat. and .autoclicker., counts in both sums.
        return violations.entrySet().stream().filter(e -> e.getKey().getName().contains(category))
                .mapToInt(Map.Entry::getValue).sum();
    }

    public PositionProcessor getPositionProcessor(final Object... args) {
        return positionProcessor;
    }

    public RotationProcessor getRotationProcessor(final Object... args) {
        return rotationProcessor;
    }

    public ActionProcessor getActionProcessor(final Object... args) {
        return actionProcessor;
    }

    public VelocityProcessor getVelocityProcessor(final Object... args) {
        return velocityProcessor;
    }

    public ConnectionProcessor getConnectionProcessor(final Object... args) {
        return connectionProcessor;
    }

    public CombatProcessor getCombatProcessor(final Object... args) {
        return combatProcessor;
    }

    public ClickProcessor getClickProcessor(final Object... args) {
        return clickProcessor;
    }

    public TickProcessor getTickProcessor(final Object... args) {
        return tickProcessor;
    }

    public BlockProcessor getBlockProcessor(final Object... args) {
        return blockProcessor;
    }

    public MovementProcessor getMovement(final Object... args) {
        return movementProcessor;
    }
}
