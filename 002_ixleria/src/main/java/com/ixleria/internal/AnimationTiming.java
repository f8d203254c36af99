package com.ixleria.internal;

/**
 * WAAPI-shape playback timing for one animation: delay, duration, iterations, direction, fill,
 * and playback rate.
 *
 * <p>All times are nanoseconds.
 */
public record AnimationTiming(
        long delayNanos,
        long durationNanos,
        double iterations,
        PlaybackDirection direction,
        FillMode fill,
        double playbackRate) {

    /** Iteration count for an endlessly repeating animation. */
    public static final double INFINITE = Double.POSITIVE_INFINITY;

    public AnimationTiming {
        // Negative delay and a zero rate are kept; only a non-finite rate falls back to 1.
        if (durationNanos < 0L) durationNanos = 0L;
        if (iterations < 0.0) iterations = 0.0;
        if (direction == null) direction = PlaybackDirection.NORMAL;
        if (fill == null) fill = FillMode.NONE;
        if (!Double.isFinite(playbackRate)) playbackRate = 1.0;
    }

    /** One normal non-delayed pass with no fill. */
    public static AnimationTiming ofDuration(long durationNanos) {
        return new AnimationTiming(0L, durationNanos, 1.0,
                PlaybackDirection.NORMAL, FillMode.NONE, 1.0);
    }

    /** The active effect end-time, or {@link Long#MAX_VALUE} for an infinitely repeating effect. */
    public long activeDurationNanos() {
        if (iterations == INFINITE) return Long.MAX_VALUE;
        // This is computed in double and saturates at Long.MAX_VALUE. For example, 2.5 passes of
        // 400 ns gives 1000.
        double active = durationNanos * iterations;
        return active >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) active;
    }

    /** Samples playback time. Returned {@link PhaseSample#phase} is {@link AnimationPhase#IDLE}
     *  outside the active interval whenever the relevant fill mode does not retain a boundary. */
    public PhaseSample sample(long nowNanos) {
        double timeline = nowNanos * playbackRate;
        if (playbackRate < 0.0) {
            long active = activeDurationNanos();
            // A negative rate plays from the end: local becomes active + now * rate, so with 2
            // passes of 1000 ns at rate -1, now 500 lands at local 1500. An infinite effect has no
            // end, so it just counts forward.
            timeline = active == Long.MAX_VALUE ? -timeline : active + timeline + delayNanos;
        }
        double local = timeline - delayNanos;
        // A zero duration would divide by zero below, so it jumps straight to the end state.
        if (durationNanos == 0L) {
            if (local < 0.0) return beforeSample();
            boolean held = fill == FillMode.FORWARDS || fill == FillMode.BOTH;
            return new PhaseSample(held ? AnimationPhase.AFTER : AnimationPhase.IDLE,
                    Math.max(0.0, iterations - 1.0), finalProgress());
        }
        if (local < 0.0) return beforeSample();
        double iteration = local / durationNanos;
        // A time exactly at the end counts as after, not active.
        if (iterations != INFINITE && iteration >= iterations) return afterSample();
        double index = Math.floor(iteration);
        return new PhaseSample(AnimationPhase.ACTIVE, index,
                directedProgress(index, (float) (iteration - index)));
    }

    private PhaseSample beforeSample() {
        boolean held = fill == FillMode.BACKWARDS || fill == FillMode.BOTH;
        return held ? new PhaseSample(AnimationPhase.BEFORE, 0.0, directedProgress(0.0, 0.0f))
                : new PhaseSample(AnimationPhase.IDLE, 0.0, directedProgress(0.0, 0.0f));
    }

    private PhaseSample afterSample() {
        boolean held = fill == FillMode.FORWARDS || fill == FillMode.BOTH;
        // This is the index of the last pass that started: 2.5 gives 2, and 0 passes give 0.
        double iteration = Math.max(0.0, Math.ceil(iterations) - 1.0);
        return held ? new PhaseSample(AnimationPhase.AFTER, iteration, finalProgress())
                : new PhaseSample(AnimationPhase.IDLE, iteration, finalProgress());
    }

    private float finalProgress() {
        double iteration = Math.max(0.0, Math.ceil(iterations) - 1.0);
        double fraction = iterations - Math.floor(iterations);
        // Fractional counts stop mid-pass, so 2.5 passes end at iteration 2 with progress 0.5.
        // Whole counts, and zero, end at 1.0.
        float raw = iterations > 0.0 && fraction > 0.0 ? (float) fraction : 1.0f;
        return directedProgress(iteration, raw);
    }

    private float directedProgress(double iteration, float localProgress) {
        boolean reverse = switch (direction) {
            case NORMAL -> false;
            case REVERSE -> true;
            // Odd passes run backwards.
            case ALTERNATE -> ((long) iteration & 1L) != 0L;
            case ALTERNATE_REVERSE -> ((long) iteration & 1L) == 0L;
        };
        return reverse ? 1.0f - localProgress : localProgress;
    }

    /** Which boundary phases keep their value outside the active interval. */
    public enum FillMode {
        NONE,
        BACKWARDS,
        FORWARDS,
        BOTH
    }

    public enum PlaybackDirection {
        NORMAL,
        REVERSE,
        ALTERNATE,
        ALTERNATE_REVERSE
    }

    public enum AnimationPhase {
        IDLE,
        BEFORE,
        ACTIVE,
        AFTER
    }

    /** The sampled WAAPI phase, zero-based iteration, and effect progress after direction. */
    public record PhaseSample(AnimationPhase phase, double iteration, float progress) {
        /**
         * Held BEFORE and AFTER phases still count as running.
         */
        public boolean isRunning() { return phase != AnimationPhase.IDLE; }
    }
}
