package com.ixleria.internal;

/**
 * The phases the {@link FrameProfiler} attributes wall time and allocation to. {@link #FRAME}
 * is the whole frame; the rest are child shares accumulated within it.
 */
public enum Phase {
    /**
     * FRAME is the whole-frame bucket, and endFrame writes the total wall time into its slot.
     */
    FRAME,
    COMPILE,
    DIRTY_SCAN,
    RENDER,
    SVG,
    TEXT,
    WIKI,
    VIDEO,
    VANILLA,
    HUD;

    public static final Phase[] VALUES = values();
    public static final int COUNT = VALUES.length;
}
