package com.ixleria.internal;

/**
 * The switch of the antialias fringe along stroked paths ({@link StrokeRenderer#ENABLED}), and the
 * arc segment count the stroker rounds caps and joins with.
 */
final class FringeToggle {

    /** Farthest, in pixels, a chord of a round cap or join may fall inside its arc. */
    private static final float MAX_SAGITTA = 0.25f;

    private FringeToggle() {}

    /** Sets the fringe switch and returns its previous value. */
    static boolean set(boolean enabled) {
        boolean before = StrokeRenderer.ENABLED;
        StrokeRenderer.ENABLED = enabled;
        return before;
    }

    /** Segments of a half turn of the given radius such that no chord falls more than {@link #MAX_SAGITTA} inside it. */
    static int tolerance(float radius) {
        // Radii up to the tolerance already fit in one chord. This also keeps the acos argument at
        // or above 0.
        if (radius <= MAX_SAGITTA) {
            return 1;
        }
        // A chord spanning angle t sits r(1 - cos(t/2)) inside the arc. For r = 1, t ≈ 1.445, and
        // pi / t ≈ 2.17 rounds up to 3 segments.
        double step = 2 * Math.acos(1 - MAX_SAGITTA / radius);
        return Math.max(1, (int) Math.ceil(Math.PI / step));
    }
}
