/*
 * Gives animations one clock reading per frame: between the outermost beginFrame and its endFrame
 * every read returns the time captured at frame start, and a frozen time overrides everything.
 * Nested begin/end pairs only move a depth counter.
 */
package com.ixleria.internal;

public final class FrameClock {

    /**
     * Long.MIN_VALUE marks the clock as not frozen.
     */
    private static volatile long frozenNanos = Long.MIN_VALUE;

    private static long frameNanos;
    private static boolean frameOpen;
    private static int depth;

    public static void beginFrame() {
        if (depth == 0) {
            long frozen = frozenNanos;
            frameNanos = frozen != Long.MIN_VALUE ? frozen : System.nanoTime();
            frameOpen = true;
        }
        depth++;
    }

    public static void endFrame() {
        if (depth == 0) {
            // An unmatched endFrame is ignored so depth never goes negative.
            return;
        }
        depth--;
        if (depth == 0) {
            frameOpen = false;
        }
    }

    public static long currentNanos() {
        long frozen = frozenNanos;
        if (frozen != Long.MIN_VALUE) return frozen;
        return frameOpen ? frameNanos : System.nanoTime();
    }

    public static long currentMillis() {
        return currentNanos() / 1_000_000L;
    }

    public static float progress(long startNanos, float durationNanos) {
        // A frozen clock reports every animation as finished.
        if (isFrozen()) return 1f;
        if (durationNanos <= 0f) return 1f;
        // Starting at 0 with duration 200,000,000 ns, a reading of 100,000,000 gives 0.5; later
        // readings are capped at 1.
        return Math.min(1f, (currentNanos() - startNanos) / durationNanos);
    }

    public static void freezeAt(long nanos) {
        frozenNanos = nanos;
    }

    public static void unfreeze() {
        frozenNanos = Long.MIN_VALUE;
    }

    public static boolean isFrozen() {
        return frozenNanos != Long.MIN_VALUE;
    }

    public static long getFrozenNanos() {
    return frozenNanos;
    }
}
