package ralraren.experience.render;

import ralraren.mcss3.anim.Easing;
import ralraren.mcss3.anim.FrameClock;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Reusable pop-in animation helper for floating overlays/panels.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * OverlayPopIn pop = new OverlayPopIn();
 * pop.start(); // trigger animation
 *
 * // In render():
 * float s = pop.currentScale(); // 0.85 → 1.0
 * g.pose().pushPose();
 * g.pose().translate(cx, cy, 500);
 * g.pose().scale(s, s, 1);
 * g.pose().translate(-cx, -cy, 0);
 * // ... render overlay content ...
 * g.pose().popPose();
 * }</pre>
 */
public final class OverlayPopIn {

    private static final long DEFAULT_MS = 180;
    private static final float DEFAULT_FROM_SCALE = 0.85f;

    private final long durationNs;
    private final float fromScale;
    private final Easing easing;

    /**
     * Zero means never started; currentScale returns 1 and isAnimating returns false until start()
     * runs.
     */
    private long startNanos = 0L;

    public OverlayPopIn() {
        this(DEFAULT_MS, DEFAULT_FROM_SCALE, Easing.EASE_OUT);
    }

    public OverlayPopIn(long durationMs, float fromScale, Easing easing) {
        // A zero or negative duration becomes 0, which turns the animation off and keeps the scale
        // at 1.
        this.durationNs = Math.max(0, durationMs * 1_000_000L);
        this.fromScale = fromScale;
        this.easing = easing != null ? easing : Easing.EASE_OUT;
    }

    /** Start the animation (call when overlay opens). */
    public void start() { startNanos = FrameClock.nanos(); }

    /** Current scale factor (fromScale → 1.0). */
    public float currentScale() {
        if (startNanos == 0 || durationNs == 0) return 1f;
        long elapsed = FrameClock.nanos() - startNanos;
        // Stops exactly at 1 once the duration ends instead of relying on the easing reaching 1.
        if (elapsed >= durationNs) return 1f;
        float t = (float) elapsed / (float) durationNs;
        return fromScale + (1f - fromScale) * easing.apply(t);
    }

    public boolean isAnimating() {
        return startNanos != 0 && (FrameClock.nanos() - startNanos) < durationNs;
    }

    // ── Convenience pose helpers ────────────────────────────────────────────

    /**
     * Wrap rendering in a scale transform around center point.
     * Translates to z=500 for GUI stacking.
     *
     * @param g          graphics
     * @param centerX    overlay center X
     * @param centerY    overlay center Y
     */
    public void push(GuiGraphics g, float centerX, float centerY) {
        float s = currentScale();
        g.pose().pushPose();
        // z = 500 lifts the overlay above other GUI layers; translating to the centre, scaling,
        // then translating back scales around the centre.
        g.pose().translate(centerX, centerY, 500f);
        if (s != 1f) g.pose().scale(s, s, 1f);
        g.pose().translate(-centerX, -centerY, 0f);
    }

    /** Pop the transform pushed by {@link #push}. */
    public void pop(GuiGraphics g) {
        g.pose().popPose();
    }
}
