package ralraren.mcss3.screen;

import ralraren.mcss3.anim.Easing;
import ralraren.mcss3.anim.FloatTrack;
import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.Timeline;
import ralraren.mcss3.anim.TimelineRegistry;

/**
 * The screen-transition timings, defined in code.
 * <p>
 * <ul>
 *   <li>{@link #OVERLAY_ENTER} / {@link #OVERLAY_EXIT} — the overlay's open/close scale transition.
 *   <li>{@link #CLOSE_PROGRESS} — the root close progress.
 *   <li>{@link #SLOT_OPEN} — the per-element entrance scale.
 * </ul>
 */
public final class ScreenMotion {
    private ScreenMotion() {}
    public static long elapsedMs(long startNs) {
        // Integer division truncates toward zero, so 2,999,999 ns elapsed reads as 2 ms.
        return (FrameClock.nanos() - startNs) / 1_000_000L;
    }

    /** Overlay open — scale {@code 0.85 → 1}, ease-out, 220 ms. */
    static final long OVERLAY_ENTER_MS = 220;

    /** Overlay close — scale {@code 1 → 0.85}, linear, 180 ms, with a fade {@code 1 → 0}. */
    static final long OVERLAY_EXIT_MS = 180;

    /** The close anim time. */
    public static final long CLOSE_MS = 150;

    /** The close shrink scale factor. */
    public static final float CLOSE_SCALE_TO = 0.85f;

    /** The per-element open anim window. */
    static final long SLOT_OPEN_MS = 180;

    /** The per-element open scale start factor (element grows 0.85 → 1 on open). */
    static final float SLOT_OPEN_SCALE_FROM = 0.85f;

    /** The overlay open animation. */
    static final Timeline OVERLAY_ENTER = Timeline.builder()
            .at(0, "scale", FloatTrack.fromTo(SLOT_OPEN_SCALE_FROM, 1f, OVERLAY_ENTER_MS, Easing.EASE_OUT))
            .build();
    /** The overlay close animation. */
    static final Timeline OVERLAY_EXIT = Timeline.builder()
            .at(0, "scale", FloatTrack.fromTo(1f, CLOSE_SCALE_TO, OVERLAY_EXIT_MS, Easing.LINEAR))
            .at(0, "alpha", FloatTrack.fromTo(1f, 0f, OVERLAY_EXIT_MS, Easing.LINEAR))
            .build();

    // Also registered by name in the TimelineRegistry.
    static {
        // Static initializers run in textual order, so this block must stay below the two Timeline
        // fields; moved above them, it would register null.
        TimelineRegistry.register("overlay-enter", OVERLAY_ENTER);
        TimelineRegistry.register("overlay-exit", OVERLAY_EXIT);
    }

    /** Close progress, {@code 0 → 1} ease-in over {@link #CLOSE_MS}. */
    public static final FloatTrack CLOSE_PROGRESS = FloatTrack.fromTo(0f, 1f, CLOSE_MS, Easing.EASE_IN);

    /** Slot open scale track ({@code 0.85 → 1} ease-out). */
    static final FloatTrack SLOT_OPEN =
            FloatTrack.fromTo(SLOT_OPEN_SCALE_FROM, 1f, SLOT_OPEN_MS, Easing.EASE_OUT);

}
