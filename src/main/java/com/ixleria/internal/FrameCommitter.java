package com.ixleria.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The per-frame count of embedded video surfaces. A screen frame runs from {@link #begin()} to {@link #end()};
 * each layout render in it commits the surfaces it drew. At the end, the surfaces drawn are the visible ones, and
 * the ones seen in earlier frames but not drawn in this one are offscreen.
 */
public final class FrameCommitter {
    private static int frameVisible;
    /**
     * Written only in end(). Reads before the first end() see 0, and later reads see the last
     * ended frame.
     */
    private static volatile int visible;
    private static volatile int offscreen;
    private static int known;
    /**
     * Placements are keyed by video id, so one video drawn through several placements counts once.
     */
    private static final Set<Object> frameDrawn = new HashSet<>();
    private static final Set<Object> seen = new HashSet<>();

    private FrameCommitter() {}

    public static void begin() {
        frameVisible = 0;
        frameDrawn.clear();
    }

    public static void frameBegin() {
        begin();
    }

    /** Takes the surfaces one layout render drew. */
    public static void commit(List<Object> drawn) {
        for (Object surface : drawn) {
            frameDrawn.add(surface instanceof VideoPlacement.Placement p ? p.videoId() : surface);
        }
        // Counts distinct surfaces across every commit of the frame, not just this one.
        frameVisible = frameDrawn.size();
    }

    public static void end() {
        visible = frameVisible;
        // The seen set only grows. Offscreen is every surface ever drawn minus those drawn this
        // frame.
        seen.addAll(frameDrawn);
        known = seen.size();
        offscreen = known - visible;
    }

    public static void frameEnd() {
        end();
    }

    /** Ends the frame so far and starts the next one. */
    public static void flush() {
        end();
        begin();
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
