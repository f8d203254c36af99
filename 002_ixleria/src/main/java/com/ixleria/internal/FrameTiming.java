package com.ixleria.internal;

/** Timing facts for one frame. */
public record FrameTiming(long frameId, long nowNanos, long deltaNanos) {

    /**
     * The largest per-frame delta handed on (100 ms). A longer gap, such as after a stalled main
     * thread, is clamped to this value; negative deltas are clamped to zero.
     */
    public static final long MAX_DELTA_NANOS = 100_000_000L;

    public FrameTiming {
        if (deltaNanos < 0) deltaNanos = 0;
        if (deltaNanos > MAX_DELTA_NANOS) deltaNanos = MAX_DELTA_NANOS;
    }
}
