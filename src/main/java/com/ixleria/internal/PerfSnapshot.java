package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Immutable summary of the rolling frame window, produced by {@link FrameProfiler} and
 * exported by {@link PerfReportWriter}. The HUD reads the pre-built lines from
 * {@link FrameProfiler#getHudLines} rather than this record.
 *
 * <h2>Time units</h2>
 * All durations are stored as integer <b>nanoseconds</b> (the {@link System#nanoTime()}
 * domain). Negative values mark missing data.
 *
 * @param label           source label (the renderable's label or class name).
 * @param windowFrames    retained-frame count summarized into the window.
 * @param windowCapacity  ring capacity in effect.
 * @param totalFrames     profiled-frame count since the last reset.
 * @param hitchCount      retained frames over {@code hitchThresholdNanos}.
 * @param hitchThresholdNanos the target frame budget in effect.
 * @param phases          phase to windowed wall-time stats.
 * @param phaseAllocP50Bytes phase to windowed p50 allocated bytes attributed to that phase.
 * @param allocP50Bytes   windowed p50 bytes allocated per frame.
 * @param allocP95Bytes   windowed p95 bytes allocated per frame.
 * @param allocSupported  whether a per-thread allocation counter was available.
 */
public record PerfSnapshot(
        String label,
        int windowFrames,
        int windowCapacity,
        long totalFrames,
        int hitchCount,
        long hitchThresholdNanos,
        Map<Phase, PerfSnapshot.PhaseStats> phases,
        Map<Phase, Long> phaseAllocP50Bytes,
        long allocP50Bytes,
        long allocP95Bytes,
        boolean allocSupported
) {

    /** Schema tag stamped into the exported JSON. */
    public static final String SCHEMA = "manta-perf-snapshot/5";

    /**
     * Per-phase aggregated stats in nanoseconds. {@code -1} is the "missing data" sentinel.
     *
     * @param p50Nanos p50 wall-time.
     * @param p95Nanos p95 wall-time.
     * @param p99Nanos p99 wall-time.
     * @param maxNanos maximum retained wall-time.
     */
    public record PhaseStats(long p50Nanos, long p95Nanos, long p99Nanos, long maxNanos) {
        public long getP50Nanos() {
            return p50Nanos;
        }

        public long getP95Nanos() {
            return p95Nanos;
        }

        public long getP99Nanos() {
            return p99Nanos;
        }

        public long getMaxNanos() {
            return maxNanos;
        }
    }

    /**
     * Build the diagnostic JSON for this snapshot. Every phase with stats is exported
     * under its lower-case name. Without allocation support,
     * {@code allocBytesPerFrame.supported=false} is written and the values are omitted.
     *
     * @return the snapshot JSON object.
     */
    public JsonObject toJson() {
        final JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("label", label);
        root.addProperty("windowFrames", windowFrames);
        root.addProperty("windowCapacity", windowCapacity);
        root.addProperty("totalFrames", totalFrames);

        final JsonObject hitch = new JsonObject();
        hitch.addProperty("count", hitchCount);
        // The threshold goes through the same microsecond rounding as the phase times. A negative
        // threshold is written as -1.0.
        hitch.addProperty("thresholdMs", nanosToMillis(hitchThresholdNanos));
        root.add("hitch", hitch);

        final JsonObject phasesMs = new JsonObject();
        // Walks Phase.VALUES instead of the map so the JSON keys follow the declared phase order.
        // Phases absent from the map are simply not written.
        for (final Phase p : Phase.VALUES) {
            final PhaseStats st = phases.get(p);
            if (st == null) continue;
            final JsonObject ms = new JsonObject();
            ms.addProperty("p50", nanosToMillis(st.getP50Nanos()));
            ms.addProperty("p95", nanosToMillis(st.getP95Nanos()));
            ms.addProperty("p99", nanosToMillis(st.getP99Nanos()));
            ms.addProperty("max", nanosToMillis(st.getMaxNanos()));
            // Lower-case phase keys.
            phasesMs.add(p.name().toLowerCase(java.util.Locale.ROOT), ms);
        }
        root.add("phasesMs", phasesMs);

        // Per-phase allocation p50; phases without a measured value are left out.
        final JsonObject phaseAlloc = new JsonObject();
        // A null allocation map still yields an empty "phasesAllocBytesP50" object, so the key is
        // always present.
        if (phaseAllocP50Bytes != null) {
            for (final Phase p : Phase.VALUES) {
                final Long v = phaseAllocP50Bytes.get(p);
                // Both null and negative (missing-data) values are dropped, so only measured
                // phases get a key.
                if (v != null && v >= 0L) phaseAlloc.addProperty(p.name().toLowerCase(java.util.Locale.ROOT), v);
            }
        }
        root.add("phasesAllocBytesP50", phaseAlloc);

        // Without allocation support only supported=false is written.
        final JsonObject alloc = new JsonObject();
        alloc.addProperty("supported", allocSupported);
        // Readers must check "supported" before reading p50/p95, because those keys exist only
        // when it is true.
        if (allocSupported) {
            alloc.addProperty("p50", allocP50Bytes);
            alloc.addProperty("p95", allocP95Bytes);
        }
        root.add("allocBytesPerFrame", alloc);

        // Runtime info
        root.add("runtime", com.ixleria.internal.SystemInfo.collect());
        return root;
    }

    /**
     * Negative input keeps the -1 missing-data sentinel. Otherwise rounds to the nearest
     * microsecond first, so at most three decimals survive: 16_666_667 ns becomes 16667 µs, then
     * 16.667 ms. Anything under 500 ns becomes 0.0.
     */
    private static double nanosToMillis(long n) {
        if (n < 0L) return -1.0;
        final long microsRounded = Math.round(n / 1_000.0);
        return microsRounded / 1_000.0;
    }
    public String getLabel() { return label; }
    public int getWindowFrames() { return windowFrames; }
    public long getTotalFrames() { return totalFrames; }
    public int getHitchCount() { return hitchCount; }
    public java.util.Map<Phase, PhaseStats> getPhases() { return phases; }
    public long getAllocP50Bytes() { return allocP50Bytes; }
    public boolean isAllocSupported() { return allocSupported; }
}
