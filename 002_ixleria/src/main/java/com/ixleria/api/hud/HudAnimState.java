package com.ixleria.api.hud;

import com.ixleria.internal.FrameClock;

/**
 * Per-component entry/exit animation state. Tracks when a HUD
 * component became visible / hidden and exposes:
 *
 * <ul>
 *   <li>{@link #entryEased()} — cubic-out eased slide-in / fade-in
 *       (0..1, ends at 1.0 once stable).</li>
 *   <li>{@link #exitEased()} — cubic-in eased slide-out / fade-out
 *       while the component is on its way out (0..1; meaningful only
 *       while {@link #shouldRender()}).</li>
 *   <li>{@link #shouldRender()} — true when the component should
 *       currently be drawn (visible or mid-exit-anim).</li>
 * </ul>
 *
 * <p>Both durations are configurable per-instance; the usual default
 * is {@link HudConstants#ENTRY_ANIM_NANOS} /
 * {@link HudConstants#EXIT_ANIM_NANOS} via {@link #defaults()}.
 */
public final class HudAnimState {

    private final long entryNanos;
    private final long exitNanos;
    private long visibleSinceNano = 0;
    private long hiddenSinceNano = 0;
    private boolean wasVisible = false;

    public HudAnimState(long entryNanos, long exitNanos) {
        this.entryNanos = entryNanos;
        this.exitNanos = exitNanos;
    }

    public static HudAnimState defaults() {
        return new HudAnimState(HudConstants.ENTRY_ANIM_NANOS, HudConstants.EXIT_ANIM_NANOS);
    }

    /**
     * Drive from the host's "is this component visible right now?"
     * predicate every frame. The state machine handles entry / exit
     * transitions automatically.
     */
    public void update(boolean visibleNow) {
        long now = FrameClock.currentNanos();
        if (visibleNow && !wasVisible) {
            visibleSinceNano = now;
            hiddenSinceNano = 0;
        } else if (!visibleNow && wasVisible) {
            hiddenSinceNano = now;
        }
        wasVisible = visibleNow;
    }

    /**
     * Reset all timestamps and the visible flag, dropping any running
     * entry or exit animation.
     */
    public void reset() {
        visibleSinceNano = 0;
        hiddenSinceNano = 0;
        wasVisible = false;
    }

    /** True iff the component was visible on the most recent update. */
    public boolean isVisibleNow() {
        return wasVisible;
    }

    /**
     * True iff the component should be drawn this frame — either it's
     * currently visible, or it disappeared recently enough that its
     * exit animation hasn't completed.
     */
    public boolean shouldRender() {
        if (wasVisible) {
            return true;
        }
        if (hiddenSinceNano == 0) {
            return false;
        }
        return FrameClock.progress(hiddenSinceNano, exitNanos) < 1f;
    }

    /** Linear 0..1 of the entry animation; 1.0 once stable. */
    public float entryProgress() {
        if (!wasVisible) {
            return 1.0f;
        }
        return Math.min(1.0f, (float) (FrameClock.currentNanos() - visibleSinceNano) / entryNanos);
    }

    /**
     * Linear 0..1 of the exit animation; 0 once the component is
     * stable-visible, 0..1 while disappearing. Renderers that want a
     * slide-out direction can multiply by their preferred offset.
     */
    public float exitProgress() {
        if (wasVisible || hiddenSinceNano == 0) {
            return 0.0f;
        }
        return FrameClock.progress(hiddenSinceNano, exitNanos);
    }

    /** Cubic-out eased entry progress. */
    public float entryEased() {
        float t = entryProgress();
        return 1.0f - (float) Math.pow(1.0f - t, 3.0);
    }

    /** Cubic-in eased exit progress (start slow, accelerate to 1). */
    public float exitEased() {
        float t = exitProgress();
        return (float) Math.pow(t, 3.0);
    }

    /**
     * Convenience: returns the alpha (0..1) the component should be
     * painted at. For visible components that's
     * {@code entryEased()}; for hidden components it's
     * {@code 1 - exitEased()}.
     */
    public float fade() {
        if (wasVisible) {
            return entryEased();
        }
        return 1.0f - exitEased();
    }
}
