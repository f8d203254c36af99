package ralraren.mcss3.anim;

/**
 * One element's timing model: a delay, a duration, an iteration count (which may be {@link #INFINITE}), a playback
 * {@link Direction}, a {@link Fill} pre/post policy, and a playback rate.
 *
 * <p>{@link #sample(long)} is a pure function mapping an elapsed time to a {@link Phase}, an iteration index and a
 * direction-applied per-iteration progress in {@code [0,1]}.
 */
public record MotionTiming(
        long delayNanos,
        long durationNanos,
        double iterations,
        Direction direction,
        Fill fill,
        double playbackRate
) {
    /** The {@link #iterations} sentinel for a loop that never completes. */
    public static final double INFINITE = Double.POSITIVE_INFINITY;

    /** Canonicalize: clamp a negative duration or negative iterations to 0, default a null axis to its neutral
     *  value, and replace a non-finite {@link #playbackRate} with 1.0. {@link #INFINITE} is a legitimate
     *  iteration count and is kept. */
    public MotionTiming {
        // Only duration and iterations are clamped. A negative delay is kept and moves the active
        // window earlier. A NaN iteration count passes the < 0.0 test unchanged.
        if (durationNanos < 0L) durationNanos = 0L;
        if (iterations < 0.0) iterations = 0.0;
        if (direction == null) direction = Direction.NORMAL;
        if (fill == null) fill = Fill.NONE;
        // NaN also fails isFinite and becomes 1.0. A rate of 0 is finite and kept, so every
        // elapsed time then samples as elapsed 0.
        if (!Double.isFinite(playbackRate)) playbackRate = 1.0;
    }

    /** How a single iteration's time direction is chosen. */
    public enum Direction { NORMAL, REVERSE, ALTERNATE, ALTERNATE_REVERSE }

    /** What value the element holds outside the active window. */
    public enum Fill { NONE, BACKWARDS, FORWARDS, BOTH }

    /**
     * The phase the timed animation is in at an elapsed instant:
     * <ul>
     *   <li>{@link #IDLE} — not yet started (before the delay, no backwards fill)
     *       or already done (past the end, no forwards fill).</li>
     *   <li>{@link #BEFORE} — inside the delay window with a backwards fill holding the start value.</li>
     *   <li>{@link #ACTIVE} — running inside an iteration.</li>
     *   <li>{@link #AFTER} — past the end with a forwards fill holding the end value.</li>
     * </ul>
     */
    public enum Phase { IDLE, BEFORE, ACTIVE, AFTER }

    /** A neutral timing: 0 delay, {@code durationNanos}, exactly one iteration, NORMAL direction, no fill, rate 1. */
    public static MotionTiming of(final long durationNanos) {
        return new MotionTiming(0L, durationNanos, 1.0, Direction.NORMAL, Fill.NONE, 1.0);
    }

    /**
     * Each with* copy goes back through the canonical constructor, so its clamps apply again:
     * withIterations(-2) yields 0 iterations.
     */
    public MotionTiming withDelay(final long delay) {
        return new MotionTiming(delay, durationNanos, iterations, direction, fill, playbackRate);
    }

    public MotionTiming withIterations(final double n) {
        return new MotionTiming(delayNanos, durationNanos, n, direction, fill, playbackRate);
    }

    public MotionTiming withDirection(final Direction d) {
        return new MotionTiming(delayNanos, durationNanos, iterations, d, fill, playbackRate);
    }

    public MotionTiming withFill(final Fill f) {
        return new MotionTiming(delayNanos, durationNanos, iterations, direction, f, playbackRate);
    }

    public MotionTiming withPlaybackRate(final double r) {
        return new MotionTiming(delayNanos, durationNanos, iterations, direction, fill, r);
    }

    /** The total active (post-delay) span = {@code durationNanos * iterations}, or {@link Long#MAX_VALUE} for an
     *  infinite loop. Saturates to {@code Long.MAX_VALUE} instead of overflowing. */
    public long activeDurationNanos() {
        // This is checked before the multiply. With a zero duration, 0 * infinity would be NaN and
        // cast to 0.
        if (iterations == INFINITE) return Long.MAX_VALUE;
        final double total = durationNanos * iterations;
        // 9.223372036854776E18 is 2^63 as a double. For example, 1e9 ns × 1e10 iterations = 1e19
        // returns Long.MAX_VALUE.
        return total >= 9.223372036854776E18 ? Long.MAX_VALUE : (long) total;
    }

    /** The pure map: elapsed instant -> phase + iteration index + direction-applied iteration progress. */
    public Sample sample(final long elapsedNanos) {
        // The rate scales timeline time: rate 2 at 500 ms elapsed samples the 1 s point.
        double e = elapsedNanos * playbackRate;
        if (playbackRate < 0) {
            final long active = activeDurationNanos();
            // With a negative rate, e = active + delay + elapsed*rate counts down from the end.
            // With delay 0, active 3 s, rate -1 and elapsed 1 s, e is 2 s.
            e = (active == Long.MAX_VALUE) ? -e : active + e + delayNanos; // reverse playback counts back from the end
        }
        final double t = e - delayNanos;
        // This returns before the division below, which would otherwise divide by a zero duration.
        if (durationNanos == 0L) {
            // Degenerate: the active window has zero width, so complete immediately at the end value.
            return t < 0.0 ? beforeSample() : afterSample();
        }
        if (t < 0.0) return beforeSample();
        final double rawIteration = t / (double) durationNanos;
        // Reaching the count exactly counts as finished, so the last instant holds the end
        // progress rather than progress 0 of another iteration. With iterations 2.5, duration 1 s
        // and t = 2.6 s, raw 2.6 ≥ 2.5 gives the after sample.
        if (iterations != INFINITE && rawIteration >= iterations) return afterSample();
        final double iteration = Math.floor(rawIteration);
        // For example, t = 2.25 s with a 1 s duration gives iteration 2 and progress 0.25 before
        // direction is applied.
        return new Sample(Phase.ACTIVE, iteration, applyDirection(iteration, (float) (rawIteration - iteration)));
    }

    private Sample beforeSample() {
        // Both phases report iteration 0 with direction-applied start progress. Only the phase
        // tells a held value from an unstarted one.
        final boolean backwards = fill == Fill.BACKWARDS || fill == Fill.BOTH;
        return backwards
                ? new Sample(Phase.BEFORE, 0.0, applyDirection(0, 0f)) // fill behind: hold start
                : new Sample(Phase.IDLE, 0.0, applyDirection(0, 0f));  // not started, nothing held
    }

    private Sample afterSample() {
        final boolean forwards = fill == Fill.FORWARDS || fill == Fill.BOTH;
        // For example, iterations 2.5 gives ceil 3 − 1 = 2, and iterations 0 gives max(0, −1) = 0.
        final double lastIteration = Math.max(0.0, Math.ceil(iterations) - 1.0);
        return forwards
                ? new Sample(Phase.AFTER, lastIteration, endProgress()) // fill ahead: hold end
                : new Sample(Phase.IDLE, lastIteration, endProgress()); // finished, nothing held
    }

    /** The iteration-axis progress a complete run holds (last iteration, direction-aware, with a fractional
     *  {@link #iterations} tail). */
    private float endProgress() {
        final double lastIteration = Math.max(0.0, Math.ceil(iterations) - 1.0);
        // iterations 2.5 leaves a tail of 0.5, so the run ends halfway through iteration 2. A
        // whole count, or 0 iterations, holds full progress 1.0.
        final double tail = iterations - Math.floor(iterations);
        final float forwardProgress = iterations > 0.0 && tail > 0.0 ? (float) tail : 1.0f;
        return applyDirection(lastIteration, forwardProgress);
    }

    /** Applies {@link #direction} to a per-iteration progress, using the iteration index for alternation. */
    private float applyDirection(final double iteration, final float progress) {
        final boolean reversed = switch (direction) {
            case NORMAL -> false;
            case REVERSE -> true;
            // Even iterations (0, 2, …) play forward and odd ones reversed. ALTERNATE_REVERSE is
            // the exact opposite.
            case ALTERNATE -> (long) iteration % 2 != 0;
            case ALTERNATE_REVERSE -> (long) iteration % 2 == 0; // plays reversed first
        };
        // For example, progress 0.25 becomes 0.75 when reversed.
        return reversed ? 1.0f - progress : progress;
    }

    /** One timed sample: the {@link Phase}, the iteration index, and the direction-applied iteration progress. */
    public record Sample(Phase phase, double iteration, float progress) {
        /** True in every phase except {@link Phase#IDLE}. */
        public boolean active() {
            // BEFORE and AFTER count as active because they hold a fill value.
            return phase != Phase.IDLE;
        }
    }
}
