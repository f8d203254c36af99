package com.ixleria.internal;

/**
 * Toggles for runtime debug overlays.
 */
public final class DebugFlags {
    /**
     * The flags are volatile so a toggle made on one thread is seen by readers on others without
     * locking. A read-then-write sequence is still not atomic.
     */
    public static volatile boolean SHOW_BOUNDS = false;
    /** When true, paints outlines around elements marked clickable.
     *  Independent of {@link #SHOW_BOUNDS} so they can be toggled
     *  separately. */
    public static volatile boolean SHOW_EVENT_BOUNDS = false;
    public static volatile boolean SHOW_CLASS_LABELS = false;
    public static volatile boolean SHOW_PERF_STATS = false;
    public static volatile boolean BYPASS_BINDING_CACHE = false;
    public static volatile boolean BINDING_PARITY_CHECK = false;
    /** Set by {@link OverlaySuppressor#runWithoutOverlays} for the
     *  duration of its closure. Checked at each
     *  {@link DebugOverlayRenderer} entry point. */
    public static volatile boolean SUPPRESS_OVERLAYS = false;
}
