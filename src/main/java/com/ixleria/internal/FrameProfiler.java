package com.ixleria.internal;

import java.lang.management.ManagementFactory;

/**
 * Whole-frame profiler and HUD summary source. While {@link DebugFlags#SHOW_PERF_STATS} is on,
 * {@link #beginFrame}/{@link #endFrame} collect per-phase wall time and per-thread allocation
 * into a rolling window. While it is off, frames are not opened and nothing is recorded.
 *
 * <h2>Clock contract</h2>
 * All durations and the hitch threshold are {@link System#nanoTime()} (monotonic).
 *
 * <h2>Allocation accounting</h2>
 * With the {@code com.sun.management} extension present, allocation is read from the current
 * thread's {@code ThreadMXBean.getCurrentThreadAllocatedBytes()}. It is gated by
 * {@code isThreadAllocatedMemorySupported()} and enabled at class-init. Without a usable counter
 * the allocation readings are {@code -1}.
 */
public final class FrameProfiler {

    /** 60fps frame budget (nanos). Frames slower than this are counted as hitches. */
    public static final long HITCH_NANOS = 16666667L;

    /**
     * At 60fps, 600 frames is about the last 10 seconds (600 / 60 = 10).
     */
    private static final int WINDOW_FRAMES = 600;
    private static final long HUD_REFRESH_MS = 1000L;
    private static final String[] NO_LINES = new String[0];

    private static final FrameTimeRing WINDOW = new FrameTimeRing(WINDOW_FRAMES);

    private static final long[] CURRENT = new long[Phase.COUNT];
    /** Per-phase allocation accumulator for the in-flight frame (sentinel {@code -1} = not sampled). */
    private static final long[] CURRENT_ALLOC = new long[Phase.COUNT];
    /**
     * Only the label is volatile. The other frame fields are plain statics with no locking, so
     * begin, add and end calls must stay on one thread.
     */
    private static volatile String label = "?";

    private static boolean frameOpen = false;
    private static long frameStartNanos;
    private static long frameStartAllocBytes = -1L;

    /** Per-thread allocation source, so background threads don't leak in. */
    private static final com.sun.management.ThreadMXBean ALLOC_MX = openThreadMxBean();

    // Cached HUD output. The window is sampled at most once per HUD_REFRESH_MS so the
    // PerfSnapshot build runs ~1/s rather than every render frame; the snapshot is
    // consumed into these Strings.
    private static long hudBuiltMs = 0L;
    private static String[] hudLines = NO_LINES;
    private static String logSuffix = "";

    /** Open a frame: reset the per-frame buckets and start the frame timer. */
    public static void beginFrame(final Object source) {
        if (!DebugFlags.SHOW_PERF_STATS) {
            // Clearing the flag here closes any frame left open, so later add calls and endFrame
            // do nothing until the flag is on again.
            frameOpen = false;
            return;
        }
        java.util.Arrays.fill(CURRENT, 0L);
        // -1 sentinel = "not sampled this frame".
        java.util.Arrays.fill(CURRENT_ALLOC, -1L);
        PerfCounters.resetCurrent();
        label = (source instanceof Labeled) ? ((Labeled) source).label()
                : (source == null ? "?" : source.getClass().getSimpleName());
        // The allocation start is read before the timer starts, so the cost of that read stays out
        // of the frame time. The reading is per thread, so endFrame must run on the same thread as
        // beginFrame.
        frameStartAllocBytes = currentAllocatedBytes();
        frameStartNanos = System.nanoTime();
        frameOpen = true;
    }

    /** Nanotime anchor for phase timing, or {@code 0} when no frame is open. */
    public static long frameClockNanos() {
        return frameOpen ? System.nanoTime() : 0L;
    }

    /** Adds {@code nanos} to a phase's bucket. No-op when no frame is open or {@code nanos} is not positive. */
    public static void addPhaseNanos(final Phase phase, final long nanos) {
        if (frameOpen && nanos > 0L) {
            // The FRAME slot gets no lasting value from here, because endFrame overwrites it with
            // the whole-frame duration.
            CURRENT[phase.ordinal()] += nanos;
        }
    }

    /**
     * Current-thread allocated-bytes reading for in-screen phase attribution, or
     * {@code -1} when no frame is open or allocation is unsupported.
     * Pairs with {@link #addPhaseAllocBytes}; the delta across a phase is attributed to it.
     */
    public static long sampleAllocBytes() {
        return frameOpen ? currentAllocatedBytes() : -1L;
    }

    /**
     * Accumulates a per-phase allocation delta. The {@code -1} sentinel means
     * "not sampled this frame"; the first real delta promotes the phase to sampled.
     */
    public static void addPhaseAllocBytes(final Phase phase, final long deltaAlloc) {
        // A negative delta is ignored, so the phase keeps its -1 "not sampled" mark.
        if (frameOpen && deltaAlloc >= 0L) {
            final int o = phase.ordinal();
            if (CURRENT_ALLOC[o] < 0L) CURRENT_ALLOC[o] = 0L;
            CURRENT_ALLOC[o] += deltaAlloc;
        }
    }

    /** Close the frame: total wall time, allocation delta, then publish into the window. */
    public static void endFrame() {
        if (!frameOpen) return;
        frameOpen = false;
        final long frameDur = System.nanoTime() - frameStartNanos;
        // Clamped so a frame can never record a negative duration.
        CURRENT[Phase.FRAME.ordinal()] = Math.max(0L, frameDur);

        long allocDelta = -1L;
        boolean allocSampled = false;
        if (frameStartAllocBytes >= 0L) {
            final long now = currentAllocatedBytes();
            // A failed (-1) or backwards reading leaves the frame unsampled, and the per-phase
            // array is then passed as null.
            if (now >= frameStartAllocBytes) {
                allocDelta = now - frameStartAllocBytes;
                allocSampled = true;
            }
        }
        PerfCounters.commitFrame();
        WINDOW.addFrame(CURRENT, allocSampled ? CURRENT_ALLOC : null, allocDelta);
    }

    /** Aggregated phase stats for the current window. */
    public static PerfSnapshot snapshot() {
        return WINDOW.snapshot(label, HITCH_NANOS);
    }

    /** Clears the window, counters and cached HUD output. */
    public static void reset() {
        WINDOW.reset();
        PerfCounters.resetAll();
        frameOpen = false;
        hudBuiltMs = 0L;
        hudLines = NO_LINES;
        logSuffix = "";
    }

    /**
     * The lines the HUD draws, rebuilt at most once per {@link #HUD_REFRESH_MS}. Empty when the
     * flag is off or the window has no frames yet.
     */
    public static String[] getHudLines() {
        if (!DebugFlags.SHOW_PERF_STATS) return NO_LINES;
        final long now = System.currentTimeMillis();
        // Both hudBuiltMs and reset() start at 0, so the first call after either rebuilds at once.
        // After that, rebuilds happen at most once per second.
        if (now - hudBuiltMs >= HUD_REFRESH_MS) {
            hudBuiltMs = now;
            refreshHud();
        }
        return hudLines;
    }

    /** One-line suffix built alongside the HUD lines; empty until they are built. */
    public static String getLogSuffix() {
        return logSuffix;
    }

    /** Rebuilds the cached HUD lines and log suffix from one window snapshot. */
    private static void refreshHud() {
        final PerfSnapshot s = snapshot();
        // An empty window gives no percentiles to show, so the HUD draws nothing.
        if (s.getWindowFrames() == 0) {
            hudLines = NO_LINES;
            logSuffix = "";
            return;
        }
        final PerfSnapshot.PhaseStats frame = s.getPhases().get(Phase.FRAME);
        final PerfSnapshot.PhaseStats compile = s.getPhases().get(Phase.COMPILE);
        final PerfSnapshot.PhaseStats dirty = s.getPhases().get(Phase.DIRTY_SCAN);
        final PerfSnapshot.PhaseStats render = s.getPhases().get(Phase.RENDER);

        final String summary = String.format(
                "frame ms p50=%.2f p95=%.2f p99=%.2f max=%.1f hitch=%d/%d",
                nanosToMillis(frame.getP50Nanos()), nanosToMillis(frame.getP95Nanos()),
                nanosToMillis(frame.getP99Nanos()), nanosToMillis(frame.getMaxNanos()),
                s.getHitchCount(), s.getWindowFrames());

        final String allocPart = s.isAllocSupported()
                ? String.format("%.1fKB", s.getAllocP50Bytes() / 1024.0) : "n/a";
        final String phasePart = String.format("p95 ms cmp=%.2f dirty=%.2f rend=%.2f alloc/f=%s",
                nanosToMillis(compile.getP95Nanos()), nanosToMillis(dirty.getP95Nanos()),
                nanosToMillis(render.getP95Nanos()), allocPart);

        hudLines = new String[]{summary, phasePart};
        logSuffix = " | " + summary + " | " + phasePart;
    }

    private static double nanosToMillis(final long nanos) {
        // Negative nanos mean "no value" and show as -1.00.
        if (nanos < 0L) return -1.0;
        // For example, 16666667 ns is 16.67 ms.
        return nanos / 1e6;
    }

    private static com.sun.management.ThreadMXBean openThreadMxBean() {
        try {
            final java.lang.management.ThreadMXBean base = ManagementFactory.getThreadMXBean();
            if (!(base instanceof com.sun.management.ThreadMXBean)) return null;
            final com.sun.management.ThreadMXBean mx = (com.sun.management.ThreadMXBean) base;
            // Allocation readings need both the extension and runtime support; the counter
            // is switched on if it is currently off.
            if (!mx.isThreadAllocatedMemorySupported()) return null;
            // Turning this on affects the whole JVM and happens once, at class init.
            if (!mx.isThreadAllocatedMemoryEnabled()) mx.setThreadAllocatedMemoryEnabled(true);
            return mx;
        } catch (Throwable t) {
            // Throwable is caught so a missing extension or a refused setting just turns off
            // allocation readings.
            return null; // No usable allocation counter on this runtime.
        }
    }

    private static long currentAllocatedBytes() {
        if (ALLOC_MX == null) return -1L;
        try {
            return ALLOC_MX.getCurrentThreadAllocatedBytes();
        } catch (Throwable t) {
            return -1L;
        }
    }
}
