package com.ixleria.internal;

import java.util.List;

/**
 * The per-frame count of embedded video surfaces: how many the last layout render drew and how many of those
 * seen before were not drawn (offscreen).
 */
public final class FrameCommitter {
    private static volatile int visible;
    private static volatile int offscreen;
    private static volatile int known;

    private FrameCommitter() {}

    /** Takes the surfaces one render drew. */
    public static void commit(List<Object> drawn) {
        visible = drawn.size();
        known = Math.max(known, visible);
        offscreen = known - visible;
    }

    public static int getVisibleCount() {
        return visible;
    }

    public static int getOffscreenCount() {
        return offscreen;
    }

    public static int visibleCount() {
        return visible;
    }

    public static int offscreenCount() {
        return offscreen;
    }
}
