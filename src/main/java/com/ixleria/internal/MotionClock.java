package com.ixleria.internal;

/**
 * A deterministic frame clock: time advances only through {@link #advance(long)}, in fixed steps.
 */
public final class MotionClock {

    /** The default step length, in milliseconds per frame. */
    public static final int DEFAULT_STEP_MILLIS = 50;

    /** Milliseconds per frame. */
    private final int stepMillis;

    /** Whether motion snaps rather than animates. */
    private final boolean reducedMotion;

    /** The only thing that advances. */
    private long frame;

    /**
     * Private, so clocks are built only through create().
     */
    private MotionClock(final int stepMillis, final boolean reducedMotion, final long frame) {
        // A positive step keeps elapsedMillis() growing with the frame.
        if (stepMillis <= 0) {
            throw new IllegalArgumentException("step must be positive, was " + stepMillis);
        }
        this.stepMillis = stepMillis;
        this.reducedMotion = reducedMotion;
        this.frame = frame;
    }

    /**
     * Starts a clock at frame zero with full motion.
     */
    public static MotionClock create() {
        return new MotionClock(DEFAULT_STEP_MILLIS, false, 0L);
    }

    /**
     * Whether motion is snapping rather than animating.
     */
    public boolean isReducedMotion() {
        return reducedMotion;
    }

    /**
     * The absolute frame.
     */
    public long getFrame() {
        return frame;
    }

    /**
     * The elapsed time, derived from the frame rather than stored.
     */
    public long elapsedMillis() {
        // For example, frame 20 at the default 50 ms step gives 1000 ms. The product is a long, so
        // it only wraps past Long.MAX_VALUE / stepMillis frames.
        return frame * stepMillis;
    }

    /**
     * Advances the clock by a number of frames.
     *
     * <p>{@code frames >= 0L} - the clock does not run backwards.
     */
    public void advance(final long frames) {
        // Zero frames is allowed and leaves the clock unchanged.
        if (frames < 0) {
            throw new IllegalArgumentException("a motion clock does not run backwards, was " + frames);
        }
        frame += frames;
    }
}
