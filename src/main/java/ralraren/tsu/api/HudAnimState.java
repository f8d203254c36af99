package ralraren.tsu.api;

import ralraren.mcss3.anim.FrameClock;

/**
 * Per-HUD animation state for entry/exit transitions.
 * Create one per HUD overlay, call {@link #update(boolean)} each frame,
 * and use {@link #shouldRender()}, {@link #fade()}, etc. for rendering.
 */
public final class HudAnimState {

    private final long entryNanos;
    private final long exitNanos;

    /**
     * Zero means unset; hiddenSinceNano == 0 means no exit is running.
     */
    private long visibleSinceNano = 0;
    private long hiddenSinceNano = 0;
    private boolean wasVisible = false;

    public HudAnimState(long entryNanos, long exitNanos) {
        this.entryNanos = entryNanos;
        this.exitNanos = exitNanos;
    }

    /** Create with default durations (entry=300ms, exit=250ms). */
    public static HudAnimState defaults() {
        return new HudAnimState(
            HudConstants.ENTRY_ANIM_NANOS,
            HudConstants.EXIT_ANIM_NANOS);
    }

    /** Call once per render frame to track visibility transitions. */
    public void update(boolean isVisible) {
        long now = FrameClock.nanos();
        // Timestamps are taken only on edges, so staying in one state keeps the original start
        // time.
        if (isVisible && !wasVisible) {
            visibleSinceNano = now;
            // Showing again restarts the entry from zero, even in the middle of an exit.
            hiddenSinceNano = 0;
        } else if (!isVisible && wasVisible) {
            hiddenSinceNano = now;
        }
        wasVisible = isVisible;
    }

    /** Force-reset to hidden state. */
    public void reset() {
        wasVisible = false;
        visibleSinceNano = 0;
        hiddenSinceNano = 0;
    }

    public boolean isVisibleNow() { return wasVisible; }

    /** Should this HUD be rendered (visible or still exiting)? */
    public boolean shouldRender() {
        if (wasVisible) return true;
        // Never hidden since the last show or reset, so there is nothing to fade out.
        if (hiddenSinceNano == 0) return false;
        return FrameClock.gatingProgress(hiddenSinceNano, exitNanos) < 1f;
    }

    /** Linear 0→1 progress since becoming visible; 1 while hidden. */
    public float entryProgress() {
        if (!wasVisible) return 1f;
        // For example, 150 ms into a 300 ms entry gives 0.5.
        return Math.min(1f, (float)(FrameClock.nanos() - visibleSinceNano) / entryNanos);
    }

    /** Linear 0→1 progress since becoming hidden; 0 while visible. */
    public float exitProgress() {
        if (wasVisible || hiddenSinceNano == 0) return 0f;
        return FrameClock.gatingProgress(hiddenSinceNano, exitNanos);
    }

    /** Eased entry (cubic ease-out). Use for slide/alpha in entry phase. */
    public float entryEased() {
        // A progress of 0.5 gives 1 - 0.5^3 = 0.875, so the motion is fast early and settles late.
        return 1f - (float) Math.pow(1f - entryProgress(), 3);
    }

    /** Eased exit (cubic ease-in). Use for slide/alpha in exit phase. */
    public float exitEased() {
        return (float) Math.pow(exitProgress(), 3);
    }

    /** Fade alpha: 1.0 when fully visible, 0.0 when fully hidden. */
    public float fade() {
        // While visible this rises toward 1; once hidden it falls from 1 as the exit eases in.
        return wasVisible ? entryEased() : (1f - exitEased());
    }
}
