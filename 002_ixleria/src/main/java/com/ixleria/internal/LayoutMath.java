package com.ixleria.internal;

/** Shared layout arithmetic. */
public final class LayoutMath {

    public static float scaledOffset(int base, float offsetPx, float zoom) {
        return base + (offsetPx * zoom);
    }

    /** Inverse transform: maps a coordinate back into local space, treating a non-positive zoom as 1. */
    public static float inverseScale(int base, float offsetPx, double inputCoord) {
        float safeZoom = offsetPx > 0.0f ? offsetPx : 1.0f;
        return (float) ((inputCoord - base) / safeZoom);
    }

    public static float multiply(float value, float opacityMul) {
        return value * opacityMul;
    }

    /** Single-round pipeline: round(base + offset*scale) - scrollOffset. */
    public static int scaledOffsetRounded(int base, float offsetPx, float scale, int scrollOffset) {
        return Math.round(scaledOffset(base, offsetPx, scale)) - scrollOffset;
    }
}
