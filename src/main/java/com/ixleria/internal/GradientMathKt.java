/*
 * Evaluates SVG-style gradient colours at a point and offers small geometry helpers. The linear
 * and radial entry points reduce a point to a parameter t. applySpread folds t into [0,1]
 * according to the gradient's spread method, and colorAtStops blends the two surrounding stops
 * with lerpArgb. pointBounds turns a flat coordinate array into an origin-and-size box.
 */
package com.ixleria.internal;

import java.util.List;

public final class GradientMathKt {

    /**
     * Projects the point onto the vector from (x1,y1) to (x2,y2); for (0,0)→(10,0) and px=5, t =
     * 50/100 = 0.5.
     */
    public static int colorAtLinear(SvgElement.LinearGradient gradient, float x1, float y1, float x2, float y2, float px, float py) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lenSq = (dx * dx) + (dy * dy);
        // A near-zero-length vector has no direction, so the first stop's colour (or 0 with no
        // stops) is used instead of dividing by almost zero.
        if (lenSq < 1.0E-9f) {
            return gradient.getStops().isEmpty() ? 0 : gradient.getStops().get(0).getColorRgba();
        }
        float rawT = (((px - x1) * dx) + ((py - y1) * dy)) / lenSq;
        return colorAtStops(gradient.getStops(), applySpread(rawT, gradient.getSpread()));
    }

    /**
     * t is the distance from the centre over r, so a point 3 units out with r=6 gives 0.5; no
     * focal point is modelled.
     */
    public static int colorAtRadial(SvgElement.RadialGradient gradient, float cx, float cy, float r, float px, float py) {
        if (r <= 0.0f || gradient.getStops().isEmpty()) {
            return gradient.getStops().isEmpty() ? 0 : gradient.getStops().get(0).getColorRgba();
        }
        float dx = px - cx;
        float dy = py - cy;
        float rawT = ((float) Math.sqrt((dx * dx) + (dy * dy))) / r;
        return colorAtStops(gradient.getStops(), applySpread(rawT, gradient.getSpread()));
    }

    private static float applySpread(float t, SvgElement.SpreadMethod spread) {
        // Values already in [0,1] pass through unchanged in every mode; only out-of-range t is
        // folded.
        if (t >= 0.0f && t <= 1.0f) return t;
        switch (spread) {
            case PAD: {
                return Math.max(0.0f, Math.min(1.0f, t));
            }
            case REPEAT: {
                // REPEAT keeps the fractional part: t=1.25 gives 0.25, and t=-0.25 gives 0.75.
                float u = t - ((float) Math.floor(t));
                return u < 0.0f ? u + 1.0f : u;
            }
            case REFLECT: {
                // REFLECT has period 2 and mirrors the second half: t=1.25 stays 1.25 and becomes
                // 2-1.25=0.75; t=-0.25 becomes 1.75, then 0.25.
                float u = t - ((float) Math.floor(t * 0.5f)) * 2.0f;
                if (u > 1.0f) return 2.0f - u;
                return u < 0.0f ? -u : u;
            }
            default:
                throw new MatchException(null, null);
        }
    }

    /**
     * Stops are walked in list order as ascending offsets; a t below the first offset or above the
     * last takes that end stop's colour.
     */
    public static int colorAtStops(List<SvgElement.GradientStop> stops, float t) {
        int last;
        if (stops.isEmpty()) {
            return 0;
        }
        if (stops.size() == 1) {
            return stops.get(0).getColorRgba();
        }
        if (t <= stops.get(0).getOffset()) {
            return stops.get(0).getColorRgba();
        }
        if (t >= stops.get(stops.size() - 1).getOffset()) {
            return stops.get(stops.size() - 1).getColorRgba();
        }
        for (int i = 1; i < stops.size(); i++) {
            SvgElement.GradientStop next = stops.get(i);
            if (t <= next.getOffset()) {
                SvgElement.GradientStop prev = stops.get(i - 1);
                float span = next.getOffset() - prev.getOffset();
                // Stops that share an offset give a span of 0, so f is forced to 0 and the earlier
                // stop's colour is returned rather than dividing by zero.
                float f = span > 1.0E-6f ? (t - prev.getOffset()) / span : 0.0f;
                return lerpArgb(prev.getColorRgba(), next.getColorRgba(), f);
            }
        }
        last = stops.size() - 1;
        return stops.get(last).getColorRgba();
    }

    /**
     * Interpolates each 8-bit channel separately, with t clamped to [0,1]; from 0xFF000000 to
     * 0xFFFFFFFF at t=0.5, each channel rounds 127.5 to 128, giving 0xFF808080.
     */
    public static int lerpArgb(int a, int b, float t) {
        float u = Math.max(0.0f, Math.min(1.0f, t));
        // Alpha uses an unsigned shift so a set top bit does not smear into the channel value.
        int af = (a >>> 24) & 255;
        int ar = (a >> 16) & 255;
        int ag = (a >> 8) & 255;
        int ab = a & 255;
        return Math.round(af + (((b >>> 24) & 255) - af) * u) << 24
                | Math.round(ar + (((b >> 16) & 255) - ar) * u) << 16
                | Math.round(ag + (((b >> 8) & 255) - ag) * u) << 8
                | Math.round(ab + ((b & 255) - ab) * u);
    }

    /**
     * Computes offset + scale*value; scale 2, offset 3 and value 4 give 11.
     */
    public static float scaleOffset(float scale, float offset, float value) {
        return offset + (scale * value);
    }

    public static float affineScale(float scale, float offset, float value) {
        return offset + (scale * value);
    }

    /**
     * Returns [minX, minY, width, height], not the max corner. Width and height are floored at
     * 1e-6 so callers can divide by them. Fewer than two values yield the unit box, and a trailing
     * unpaired value is ignored.
     */
    public static float[] pointBounds(float[] points) {
        if (points == null || points.length < 2) {
            return new float[]{0.0f, 0.0f, 1.0f, 1.0f};
        }
        float minX = points[0];
        float minY = points[1];
        float maxX = minX;
        float maxY = minY;
        int i = 2;
        while (i + 1 < points.length) {
            minX = Math.min(minX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxX = Math.max(maxX, points[i]);
            maxY = Math.max(maxY, points[i + 1]);
            i += 2;
        }
        return new float[]{minX, minY, Math.max(1.0E-6f, maxX - minX), Math.max(1.0E-6f, maxY - minY)};
    }
}
