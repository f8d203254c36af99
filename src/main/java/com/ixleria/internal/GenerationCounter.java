package com.ixleria.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide monotonically increasing generation counter.
 */
public final class GenerationCounter {
    /**
     * Starts at 0, so current() returns 0 until the first next() returns 1.
     */
    private static final AtomicLong GEN = new AtomicLong();
    /** The current generation (does not increment). */
    public static long current() { return GEN.get(); }
    /** Advances the generation and returns the new value. */
    public static long next() { return GEN.incrementAndGet(); }
}
