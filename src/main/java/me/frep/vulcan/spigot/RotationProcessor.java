package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.packetwrappers.play.in.flying.WrappedPacketInFlying;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The player's rotation and its changes, and the mouse sensitivity those changes show. */
public class RotationProcessor {

    /** The smallest pitch step a client makes (sensitivity 0 %), scaled down a little for float error. */
    private static final double MIN_STEP = Math.pow(0.2, 3) * 8.0 * 0.15 * 0.9;
    /**
     * Estimate for a rotation whose pitch step is below MIN_STEP, where no sensitivity fits. It is
     * below -1, so hasSensitivity is false for it, and it stays apart from UNKNOWN.
     */
    private static final float NO_SENSITIVITY = -1.5F;
    /** Not estimated yet: neither a sensitivity nor the lack of one. */
    private static final float UNKNOWN = -1.0F;
    /**
     * handle flushes by itself once this many samples have gathered.
     */
    private static final int SAMPLES = 20;
    /** The fewest samples a flush settles on. */
    private static final int MIN_SAMPLES = 10;

    private final PlayerData data;
    private float yaw, pitch, lastYaw, lastPitch, deltaYaw, deltaPitch, lastDeltaYaw, lastDeltaPitch;
    private float sensitivity = UNKNOWN;
    private boolean invalid;
    private final List<Float> samples = new ArrayList<>();
    /** Per recent rotation: it was smooth and off every sensitivity step. */
    private final Deque<Boolean> smooth = new ArrayDeque<>();

    public RotationProcessor(final PlayerData data) {
        this.data = data;
    }

    public void handle(final Packet packet) {
        if (!packet.isFlying()) {
            return;
        }
        // a flying packet without a rotation is no turn
        lastYaw = yaw;
        lastPitch = pitch;
        if (packet.isRotation()) {
            final WrappedPacketInFlying flying = new WrappedPacketInFlying(packet.getRawPacket());
            yaw = flying.getYaw();
            pitch = flying.getPitch();
        }
        lastDeltaYaw = deltaYaw;
        lastDeltaPitch = deltaPitch;
        // Yaw is not wrapped here, so a change across the wrap point shows as a large delta.
        // Deltas over 180 are marked invalid below.
        deltaYaw = Math.abs(yaw - lastYaw);
        deltaPitch = Math.abs(pitch - lastPitch);
        // The rotation is invalid for the first tick after a teleport (fewer than 2 ticks since
        // it), because the server set that rotation.
        invalid = deltaYaw == 0.0F && deltaPitch == 0.0F || deltaYaw > 180.0F || Math.abs(pitch) == 90.0F
                || data.getTicks() - data.getActionProcessor().getSinceTeleportTicks() < 2;
        // The gcd needs two nonzero pitch changes. Changes of 30 or more are left out of sampling.
        if (deltaPitch > 0.0F && lastDeltaPitch > 0.0F && deltaPitch < 30.0F && lastDeltaPitch < 30.0F) {
            // Both pitch changes are whole multiples of the client's step, so the gcd of the two
            // (scaled to longs) gives that step or a multiple of it.
            final double step = MathUtil.getGcd(new Object[]{(long) (deltaPitch * MathUtil.EXPANDER),
                    (long) (lastDeltaPitch * MathUtil.EXPANDER)}) / MathUtil.EXPANDER;
            final boolean onStep = step >= MIN_STEP;
            // This inverts step = (0.6s + 0.2)^3 * 8 * 0.15. For example, step 0.15 gives
            // cbrt(0.125) = 0.5, and (0.5 - 0.2) / 0.6 = 0.5. At s = 0 the step is 0.0096, and
            // MIN_STEP is 90 % of that.
            samples.add(onStep ? (float) ((Math.cbrt(step / 0.15 / 8.0) - 0.2) / 0.6) : NO_SENSITIVITY);
            smooth.addLast(!onStep && getYawAcceleration() < 1.0F);
            // Only the last 10 rotations count toward isCinematic.
            if (smooth.size() > 10) {
                smooth.removeFirst();
            }
            if (samples.size() >= SAMPLES) {
                flush();
            }
        }
    }

    /**
     * Settles the sensitivity on the most common estimate of the samples since the last flush (the samples that round to the
     * same 0.005, averaged: AimS needs the step to a few millionths), and starts anew; with fewer than MIN_SAMPLES it keeps
     * gathering (AimJ flushes on every rotation in a fight).
     */
    public void flush(final Object... args) {
        if (samples.size() < MIN_SAMPLES) {
            return;
        }
        final Map<Float, List<Float>> estimates = new LinkedHashMap<>();
        // Samples are grouped to the nearest 0.005: 0.5012 * 200 = 100.24, which rounds to 100 and
        // gives 0.5. LinkedHashMap keeps first-seen order, so equal-sized groups are not ordered
        // by hashing.
        samples.forEach(sample -> estimates.computeIfAbsent(Math.round(sample * 200.0F) / 200.0F, rounded -> new ArrayList<>()).add(sample));
        final List<Float> common = Collections.max(estimates.values(), Comparator.comparingInt(List::size));
        // At least MIN_SAMPLES samples exist, so the chosen group is never empty. A group of
        // NO_SENSITIVITY samples averages to -1.5.
        sensitivity = (float) common.stream().mapToDouble(Float::doubleValue).average().orElse(NO_SENSITIVITY);
        // Samples are kept below MIN_SAMPLES (return above) and cleared only after settling.
        samples.clear();
    }

    /** The rotations look like the client's smoothed (cinematic) camera: smooth and off the sensitivity steps. */
    public boolean isCinematic() {
        // True only once 10 rotations are recorded and at least 8 of them are smooth.
        return smooth.size() == 10 && smooth.stream().filter(Boolean::booleanValue).count() >= 8;
    }

    public float getYaw(final Object... args) {
        return yaw;
    }

    public float getPitch(final Object... args) {
        return pitch;
    }

    public float getLastYaw(final Object... args) {
        return lastYaw;
    }

    public float getLastPitch(final Object... args) {
        return lastPitch;
    }

    public float getDeltaYaw(final Object... args) {
        return deltaYaw;
    }

    public float getDeltaPitch(final Object... args) {
        return deltaPitch;
    }

    public float getLastDeltaYaw(final Object... args) {
        return lastDeltaYaw;
    }

    public float getLastDeltaPitch(final Object... args) {
        return lastDeltaPitch;
    }

    public float getYawAcceleration(final Object... args) {
        return Math.abs(deltaYaw - lastDeltaYaw);
    }

    /** The estimated mouse sensitivity (0.0 to 1.0 for 0 to 200 %), below -1 when the rotations show none, -1 before any estimate. */
    public float getSensitivity(final Object... args) {
        return sensitivity;
    }

    public boolean hasSensitivity(final Object... args) {
        // Above -1 excludes both UNKNOWN (-1) and NO_SENSITIVITY (-1.5).
        return sensitivity > -1.0F;
    }

    /** The rotation cannot be analysed: none, a huge one, at the pitch limit, or set by the server. */
    public boolean isInvalid(final Object... args) {
        return invalid;
    }
}
