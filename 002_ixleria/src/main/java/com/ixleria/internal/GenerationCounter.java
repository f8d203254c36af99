package com.ixleria.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-global layout-runtime generation, starting at 0 and only ever increasing.
 * {@link HandleCache} discards a memoized key stamped under a different generation.
 */
public final class GenerationCounter {

    private static final AtomicLong GEN =
            new AtomicLong(0L);

    /** The current process-global generation. */
    public static long current() {
        return GEN.get();
    }

    /** Advance the generation; keys built under the previous value no longer match. */
    public static long next() {
        return GEN.incrementAndGet();
    }
}
