/*
 * Central table of UI animation timings and ready-built timelines for overlays, closing and slot
 * opening. Loading the class registers the overlay enter and exit timelines by name with
 * TimelineRegistry. elapsedMillis turns a FrameClock nanosecond start stamp into elapsed
 * milliseconds.
 */
package com.ixleria.internal;

import com.ixleria.api.anim.Easing;

public final class AnimationPresets {

    static final long OVERLAY_ENTER_MS = 220L;
    static final long OVERLAY_EXIT_MS = 180L;

    public static final long CLOSE_MS = 150L;

    public static final float CLOSE_SCALE_TO = 0.85f;

    /** Slot-open pop duration in milliseconds. */
    public static final long SLOT_OPEN_MS = 180L;

    public static final float SLOT_OPEN_SCALE_FROM = 0.85f;

    public static final Timeline OVERLAY_ENTER =
        Timeline.builder()
            .add(0, "scale", FloatTimeline.between(0.85f, 1f, OVERLAY_ENTER_MS, Easing.EASE_OUT))
            .build();

    public static final Timeline OVERLAY_EXIT =
        Timeline.builder()
            .add(0, "scale", FloatTimeline.between(1f, 0.85f, OVERLAY_EXIT_MS, Easing.LINEAR))
            .add(0, "alpha", FloatTimeline.between(1f, 0f,    OVERLAY_EXIT_MS, Easing.LINEAR))
            .build();

    static {
        // Static initializers run in textual order, so both overlay fields are already built here;
        // placed above them, this block would register nulls.
        TimelineRegistry.register("overlay-enter", OVERLAY_ENTER);
        TimelineRegistry.register("overlay-exit",  OVERLAY_EXIT);
    }

    public static final FloatTimeline CLOSE_PROGRESS =
        FloatTimeline.between(0f, 1f, CLOSE_MS, Easing.EASE_IN);

    public static final FloatTimeline SLOT_OPEN =
        FloatTimeline.between(SLOT_OPEN_SCALE_FROM, 1f, SLOT_OPEN_MS, Easing.EASE_OUT);

    public static long elapsedMillis(long startNs) {
        // Integer division truncates: 2,500,000 ns elapsed gives 2.
        return (FrameClock.currentNanos() - startNs) / 1_000_000L;
    }
}
