package com.ixleria.internal;

/** Shared layout arithmetic. */
public final class LayoutMath {

    public static float scaledOffset(int base, float zoom, float offsetPx) {
        return base + (offsetPx * zoom);
    }

    /** Inverse transform: maps a coordinate back into local space, treating a non-positive zoom as 1. */
    public static float inverseScale(int base, float zoom, double inputCoord) {
        float safeZoom = zoom > 0.0f ? zoom : 1.0f;
        return (float) ((inputCoord - base) / safeZoom);
    }

    public static float multiply(float value, float factor) {
        return value * factor;
    }

    /** Single-round pipeline: round(base + offset*zoom) - origin. */
    public static int scaledOffsetRounded(int base, float zoom, float offsetPx, int origin) {
        // Rounds once, after scaling and adding, then subtracts origin; base 10, zoom 1.5, offset
        // 3, origin 4 gives round(14.5) = 15, minus 4 = 11.
        return Math.round(scaledOffset(base, zoom, offsetPx)) - origin;
    }
}
