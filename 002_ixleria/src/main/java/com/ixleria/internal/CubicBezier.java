/*
 * Maps an animation progress in [0,1] to an eased value on a cubic Bézier curve whose end points
 * are fixed at 0 and 1, with the caller's x and y control values.
 */
package com.ixleria.internal;

public final class CubicBezier {

    public static final int MAX_ITERATIONS = 32;
    public static final double EPSILON = 1e-5;

    /**
     * Bisects for the curve parameter whose x equals the progress, then returns y there; with x1 =
     * 1/3 and x2 = 2/3 x(t) equals t, so the first estimate already matches.
     */
    public static double ease(double progress, double x1, double y1, double x2, double y2) {
        double p = clamp01(progress);
        double lo = 0.0;
        double hi = 1.0;
        double estimate = p;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            double error = sampleBezier(estimate, x1, x2) - p;
            if (Math.abs(error) < EPSILON) break;
            // An x value above the target means the parameter is too large, so the upper bound
            // moves down.
            if (error > 0) hi = estimate; else lo = estimate;
            estimate = (lo + hi) * 0.5;
        }
        return sampleBezier(estimate, y1, y2);
    }

    private static double sampleBezier(double t, double c1, double c2) {
        double nt = 1.0 - t;
        return 3 * nt * nt * t * c1 + 3 * nt * t * t * c2 + t * t * t;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
