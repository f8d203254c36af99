package com.ixleria.internal;

/**
 * Per-frame volume counters. Every {@link Counter} is either marked instrumented or listed by
 * {@link #uninstrumentedNames}, so the perf-report can carry an explicit {@code notInstrumented}
 * list and a never-touched zero is not mistaken for a measured one. Counting is gated by
 * {@link DebugFlags#SHOW_PERF_STATS}.
 */
public final class PerfCounters {

    /** The counter catalog; a counter's export key is its lower-case name. */
    public enum Counter {
        /**
         * A constant's export key is its name in lower case, e.g. CACHE_HIT exports as cache_hit.
         * Renaming a constant changes that key.
         */
        NODE_VISIT,
        RAW_HANDLER,
        DRAW_SUBMIT,
        VERTEX,
        CACHE_HIT,
        CACHE_MISS;

        public static final Counter[] VALUES = values();
    }

    /** Raw per-frame accumulators, indexed by {@link Counter#ordinal()}. */
    private static final long[] CURRENT = new long[Counter.VALUES.length];
    private static final long[] LAST = new long[Counter.VALUES.length];

    /** Per-counter instrumentation flag. */
    private static final boolean[] INSTRUMENTED = new boolean[Counter.VALUES.length];

    // Counters registered as instrumented.
    static {
        // Every catalog counter is registered here, so uninstrumentedNames() returns an empty
        // list. A new constant left out of this block shows in notInstrumented.
        setInstrumented(Counter.NODE_VISIT);
        setInstrumented(Counter.DRAW_SUBMIT);
        setInstrumented(Counter.VERTEX);
        setInstrumented(Counter.CACHE_HIT);
        setInstrumented(Counter.CACHE_MISS);
        setInstrumented(Counter.RAW_HANDLER);
    }

    /** Marks a counter as instrumented. */
    public static void setInstrumented(final Counter c) {
        INSTRUMENTED[c.ordinal()] = true;
    }

    /** Whether this counter is marked instrumented. */
    public static boolean isInstrumented(final Counter c) {
        return INSTRUMENTED[c.ordinal()];
    }

    /** Opens a counter frame. */
    static void resetCurrent() {
        java.util.Arrays.fill(CURRENT, 0L);
    }

    /** Commits the current frame's counters as the reported last-frame values. */
    static void commitFrame() {
        // LAST changes only here, so readers see the last finished frame and never a partial one.
        System.arraycopy(CURRENT, 0, LAST, 0, CURRENT.length);
    }

    /**
     * Adds {@code deltaBytes} to a counter. No-op when {@link DebugFlags#SHOW_PERF_STATS}
     * is off or the delta is not positive.
     */
    public static void addCount(final Counter counter, final long deltaBytes) {
        // Only the flag gates this, not an open frame. Counts added between endFrame and the next
        // beginFrame are wiped by resetCurrent.
        if (!DebugFlags.SHOW_PERF_STATS || deltaBytes <= 0L) return;
        CURRENT[counter.ordinal()] += deltaBytes;
    }

    /** Unit-step convenience wrapper that forwards to the gated {@link #addCount} path. */
    public static void incrementCount(final Counter counter) {
        addCount(counter, 1L);
    }

    /** Last committed counter value for export. */
    public static long getLast(final Counter c) {
        return LAST[c.ordinal()];
    }

    /** Catalog counters with no instrumentation site, as lower-case names for the perf-report {@code notInstrumented} list. */
    public static java.util.List<String> uninstrumentedNames() {
        final java.util.List<String> out = new java.util.ArrayList<>();
        for (final Counter c : Counter.VALUES) {
            if (!INSTRUMENTED[c.ordinal()]) out.add(c.name().toLowerCase(java.util.Locale.ROOT));
        }
        return out;
    }

    /** Clears all accumulators. */
    static void resetAll() {
        // Instrumentation flags are left as they are; only the values are cleared.
        java.util.Arrays.fill(CURRENT, 0L);
        java.util.Arrays.fill(LAST, 0L);
    }
}
