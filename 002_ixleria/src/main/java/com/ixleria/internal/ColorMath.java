package com.ixleria.internal;

/**
 * Shared color interpolation for implicit animations. Premultiplied interpolation fades a
 * transparent color in from its own hue (no grey dip through the middle).
 */
public final class ColorMath {

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /**
     * Interpolate two packed 0xAARRGGBB colors in premultiplied space.
     */
    public static int blendArgb(int from, int to, float t) {
        float fromA = (from >>> 24 & 0xFF) / 255f;
        float toA = (to >>> 24 & 0xFF) / 255f;
        float fromR = (from >>> 16 & 0xFF) / 255f * fromA;
        float fromG = (from >>> 8 & 0xFF) / 255f * fromA;
        float fromB = (from & 0xFF) / 255f * fromA;
        float toR = (to >>> 16 & 0xFF) / 255f * toA;
        float toG = (to >>> 8 & 0xFF) / 255f * toA;
        float toB = (to & 0xFF) / 255f * toA;

        float outA = lerp(fromA, toA, t);
        float outR = lerp(fromR, toR, t);
        float outG = lerp(fromG, toG, t);
        float outB = lerp(fromB, toB, t);

        if (outA <= 1.0e-6f) {
            return 0;
        }
        return Math.round(clamp01(outA) * 255f) << 24
                | Math.round(clamp01(outR / outA) * 255f) << 16
                | Math.round(clamp01(outG / outA) * 255f) << 8
                | Math.round(clamp01(outB / outA) * 255f);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
