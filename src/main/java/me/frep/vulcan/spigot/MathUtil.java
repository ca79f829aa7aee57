package me.frep.vulcan.spigot;

import java.util.Collection;

/** Statistics over click delays and the GCD of rotation deltas. */
public final class MathUtil {

    /** Scale applied to rotation deltas before taking their GCD. */
    public static final double EXPANDER = Math.pow(2, 24);
    /**
     * This is in EXPANDER units, so 16384 / 2^24 = 2^-10 of one unscaled rotation unit.
     */
    private static final long GCD_TOLERANCE = 16384L;

    private MathUtil() {
    }

    /** Clicks per second from a collection of click delays in ms. */
    public static double getCps(final Object... args) {
        // An empty collection averages 0.0, so this gives Infinity rather than throwing. Delays
        // averaging 125 ms give 8.0.
        return 1000.0 / getAverage(args);
    }

    public static double getAverage(final Object... args) {
        // An empty collection gives 0.0 instead of throwing.
        return numbers(args).stream().mapToDouble(Number::doubleValue).average().orElse(0.0);
    }

    /**
     * The variance of the sample unnormalised: the sum of squared deviations from the mean (n times the variance), the scale
     * AutoClickerE's limit is in (28.2 thousand over 50 delays; a plain variance that low would take in every clicker).
     */
    public static double getVariance(final Object... args) {
        final Collection<Number> numbers = numbers(args);
        // The collection is passed back through varargs, which works because numbers() picks out
        // the first Collection argument.
        final double average = getAverage(numbers);
        // For delays 100 and 200 the mean is 150, so this sums 2500 + 2500 = 5000, not 2500.
        return numbers.stream().mapToDouble(n -> Math.pow(n.doubleValue() - average, 2)).sum();
    }

    /** The square root of getVariance. */
    public static double getStandardDeviation(final Object... args) {
        return Math.sqrt(getVariance(args));
    }

    /** The sample's skewness: the mean cubed deviation over the cubed (population) standard deviation. */
    public static double getSkewness(final Object... args) {
        final Collection<Number> numbers = numbers(args);
        final double average = getAverage(numbers);
        // Dividing the summed squares by the size gives back the population variance. An empty
        // sample or all-equal values make this 0, and the result NaN.
        final double deviation = Math.sqrt(getVariance(numbers) / numbers.size());
        return numbers.stream().mapToDouble(n -> Math.pow((n.doubleValue() - average) / deviation, 3)).sum() / numbers.size();
    }

    /**
     * The sample's excess kurtosis as anti-cheats compute it, n(n+1)/((n-1)(n-2)(n-3)) * S4 / (S2 / sum)^2
     * - 3(n-1)^2/((n-2)(n-3)) with S2, S4 the sums of squared and fourth-power deviations: the variance is taken per unit of
     * the sum, which puts click delays in the thousands, the scale of AutoClickerT's limit (13 after dividing by 1000).
     */
    public static double getKurtosis(final Object... args) {
        final Collection<Number> numbers = numbers(args);
        final double n = numbers.size();
        // The formula divides by n - 3, so fewer than four values return 0 instead.
        if (n < 4) {
            return 0.0;
        }
        final double sum = numbers.stream().mapToDouble(Number::doubleValue).sum();
        final double average = sum / n;
        final double squares = getVariance(numbers);
        final double fourths = numbers.stream().mapToDouble(x -> Math.pow(x.doubleValue() - average, 4)).sum();
        // Here squares / sum divides S2 by the sum of the values, not by n. All-equal values give
        // 0 / 0 and so NaN.
        return n * (n + 1.0) / ((n - 1.0) * (n - 2.0) * (n - 3.0)) * (fourths / Math.pow(squares / sum, 2))
                - 3.0 * Math.pow(n - 1.0, 2) / ((n - 2.0) * (n - 3.0));
    }

    public static int getDistinct(final Object... args) {
        // Duplicates are judged by Number.equals, so an Integer 50 and a Double 50.0 count as two
        // values.
        return (int) numbers(args).stream().distinct().count();
    }

    /**
     * [0] a, [1] b: the greatest common divisor of two scaled rotation deltas; a remainder up to GCD_TOLERANCE
     * counts as none, since the client computes rotations in floats.
     */
    public static long getGcd(final Object... args) {
        // Signs are dropped so turns in either direction share a divisor.
        long a = Math.abs(((Number) args[0]).longValue());
        long b = Math.abs(((Number) args[1]).longValue());
        // The loop stops once the remainder is at most the tolerance and returns the divisor above
        // it. getGcd(48000, 32000) is 32000, because the remainder 16000 counts as none.
        while (b > GCD_TOLERANCE) {
            final long rest = a % b;
            a = b;
            b = rest;
        }
        return a;
    }

    /** [0] x, [1] z: the length of (x, z). */
    public static double hypot(final Object... args) {
        return Math.hypot(((Number) args[0]).doubleValue(), ((Number) args[1]).doubleValue());
    }

    /** The collection among the arguments (callers put the key before or after it). */
    @SuppressWarnings("unchecked")
    private static Collection<Number> numbers(final Object[] args) {
        // The first Collection wins, whatever its position. With none present, this throws
        // IllegalArgumentException.
        for (final Object arg : args) {
            if (arg instanceof Collection) {
                return (Collection<Number>) arg;
            }
        }
        throw new IllegalArgumentException("no collection given");
    }
}
