package com.ixleria.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Samples animation values at a given time (seconds).
 * Works with SvgAnimation typed nodes. Returns resolved attribute overrides.
 */
public final class AnimationSampler {

    /**
     * Computes normalized progress [0,1] for the current loop iteration,
     * or -1 if the animation hasn't started or has finished (freeze=false).
     */
    public static float sampleProgress(SvgAnimation.Timing timing, float time) {
        // Before begin the animation is inactive (-1), even if freeze is set.
        if (time < timing.getBeginSec()) return -1f;

        // Zero duration: only a frozen animation holds its end value
        if (timing.getDurSec() <= 0) {
            return timing.isFreeze() ? 1.0f : -1f;
        }

        float elapsed = time - timing.getBeginSec();
        // Infinite when repeatCount is infinite, which the next branch handles before any
        // comparison.
        float loopDur = timing.getRepeatCount() * timing.getDurSec();

        // Infinite loops always have active progress
        if (Float.isInfinite(timing.getRepeatCount())) {
            // Example: dur 2 s with elapsed 5 s gives 0.5.
            return (elapsed % timing.getDurSec()) / timing.getDurSec();
        }

        // A fractional repeat count stops mid-loop. Example: 1.5 × 2 s ends at 3 s. At an exact
        // loop end this branch returns 1 or -1, never a wrapped 0.
        if (elapsed >= loopDur) {
            // Animation finished
            return timing.isFreeze() ? 1.0f : -1f;
        }

        float iterElapsed = elapsed % timing.getDurSec();
        float progress = iterElapsed / timing.getDurSec();
        return progress;
    }

    /**
     * Finds the time segment for a given progress within keyTimes.
     * If keyTimes is null or its length differs from valueCount, values are evenly distributed.
     * Returns [segmentIndex, localT] where localT ∈ [0,1] between segmentIndex and segmentIndex+1.
     */
    public static float[] findKeySegment(float[] keyTimes, int valueCount, float progress) {
        // With zero or one value there is no segment, so the result is index 0 at t 0.
        if (valueCount <= 1) return new float[]{0, 0};
        if (progress <= 0) return new float[]{0, 0};
        // Progress at or past 1 gives the last segment at t 1, which is the last value. Example: 4
        // values give [2, 1].
        if (progress >= 1) return new float[]{valueCount - 2, 1.0f};

        // Key times are used only when their count matches the values. On a shared boundary the
        // earlier segment wins, and a zero-length segment yields t 0.
        if (keyTimes != null && keyTimes.length == valueCount) {
            // Explicit keyTimes: find the segment where progress falls
            for (int i = 0; i < keyTimes.length - 1; i++) {
                float lo = keyTimes[i];
                float hi = keyTimes[i + 1];
                if (progress >= lo && progress <= hi) {
                    float t = hi - lo > 1e-6f ? (progress - lo) / (hi - lo) : 0;
                    return new float[]{i, t};
                }
            }
            // Progress not covered by any key interval falls back to the last value.
            return new float[]{valueCount - 2, 1.0f};
        }

        // Even distribution across valueCount-1 segments
        float segLen = 1.0f / (valueCount - 1);
        // Example: 5 values give segLen 0.25, and progress 0.6 gives index 2 at t 0.4. The next
        // line guards against float rounding.
        int idx = (int)(progress / segLen);
        if (idx >= valueCount - 1) idx = valueCount - 2;
        float localT = (progress - idx * segLen) / segLen;
        return new float[]{idx, localT};
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Per-type sampling
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Samples a string-valued ValuesAnimation at the given time.
     * @return interpolated value, or null if animation is inactive
     */
    public static String sampleStringValue(SvgAnimation.ValuesAnimation anim, float time) {
        float progress = sampleProgress(anim.getTiming(), time);
        if (progress < 0) return null;
        var key = anim.getValues();
        if (key.isEmpty()) return null;

        float[] seg = findKeySegment(anim.getKeyTimes(), key.size(), progress);
        int idx = (int)seg[0];
        float localT = seg[1];

        String v0 = key.get(idx);
        // Clamped so that a single value pairs with itself.
        String v1 = key.get(Math.min(idx + 1, key.size() - 1));

        // Discrete: jump at segment boundary or between keyTime intervals
        if (anim.getCalcMode() == SvgAnimation.CalcMode.DISCRETE) {
            // v1 is returned only when localT is exactly 1, otherwise the segment's start value.
            if (localT < 1.0f) return v0;
            return v1;
        }

        return interpolateValue(v0, v1, localT);
    }

    /**
     * Samples a transform animation at the given time, returning the composed transform.
     * @return the composed Matrix, or null if animation is inactive
     */
    public static SvgElement.Matrix sampleTransform(SvgAnimation.TransformAnimation anim, float time) {
        float progress = sampleProgress(anim.getTiming(), time);
        if (progress < 0) return null;
        var key = anim.getValues();
        if (key.isEmpty()) return null;

        float[] seg = findKeySegment(anim.getKeyTimes(), key.size(), progress);
        int idx = (int)seg[0];
        float localT = seg[1];

        String v0 = key.get(idx);
        String v1 = key.get(Math.min(idx + 1, key.size() - 1));

        float[] arr0 = parseFloatList(v0);
        float[] arr1 = parseFloatList(v1);
        // Interpolate each component
        int n = Math.max(arr0.length, arr1.length);
        float[] interp = new float[n];
        for (int i = 0; i < n; i++) {
            float a = i < arr0.length ? arr0[i] : 0;
            float b = i < arr1.length ? arr1[i] : 0;
            interp[i] = a + (b - a) * localT;
        }

        // Build the matrix for the transform type
        return switch (anim.getType()) {
            case TRANSLATE -> SvgElement.Matrix.translate(
                interp.length > 0 ? interp[0] : 0,
                interp.length > 1 ? interp[1] : 0);
            case SCALE -> SvgElement.Matrix.scale(
                interp.length > 0 ? interp[0] : 1,
                interp.length > 1 ? interp[1] : (interp.length > 0 ? interp[0] : 1));
            // Values are angle, then centre x and y, each 0 when absent.
            case ROTATE -> SvgElement.Matrix.rotate(
                interp.length > 0 ? interp[0] : 0,
                interp.length > 1 ? interp[1] : 0,
                interp.length > 2 ? interp[2] : 0);
            case SKEW_X -> {
                double angle = Math.toRadians(interp.length > 0 ? interp[0] : 0);
                yield new SvgElement.Matrix(1, 0, (float)Math.tan(angle), 1, 0, 0);
            }
            case SKEW_Y -> {
                double angle = Math.toRadians(interp.length > 0 ? interp[0] : 0);
                yield new SvgElement.Matrix(1, (float)Math.tan(angle), 0, 1, 0, 0);
            }
        };
    }

    /**
     * Samples a set animation at the given time.
     * @return the target value if time >= begin, else null
     */
    public static String sampleSetValue(SvgAnimation.SetAnimation anim, float time) {
        // Holds from begin onward with no end, and ignores freeze and duration.
        if (time < anim.getTiming().getBeginSec()) return null;
        return anim.getTo();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Aggregate: collect all active overrides for a set of animations
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Applies all animations to a set of attribute overrides at the given time.
     * Returns a map of attribute name → override value (String or SvgElement.Matrix).
     */
    public static Map<String, Object> sampleAnimations(List<SvgAnimation> anims, float time) {
        Map<String, Object> overrides = new HashMap<>();
        if (anims == null) return overrides;

        // List order matters: later animations of the same attribute overwrite earlier ones.
        for (SvgAnimation a : anims) {
            if (a instanceof SvgAnimation.ValuesAnimation va) {
                String val = sampleStringValue(va, time);
                if (val != null) overrides.put(va.getAttributeName(), val);
            } else if (a instanceof SvgAnimation.TransformAnimation ta) {
                SvgElement.Matrix m = sampleTransform(ta, time);
                if (m != null) {
                    var existing = (SvgElement.Matrix) overrides.get("transform");
                    // An additive transform multiplies onto the one built so far. A non-additive
                    // one discards everything before it.
                    if (ta.isAdditive() && existing != null) {
                        overrides.put("transform", existing.multiply(m));
                    } else {
                        overrides.put("transform", m);
                    }
                }
            } else if (a instanceof SvgAnimation.SetAnimation sa) {
                String val = sampleSetValue(sa, time);
                if (val != null) overrides.put(sa.getAttributeName(), val);
            }
        }
        return overrides;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Interpolation helpers
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Interpolates between two string values, detecting type:
     * - Hex colors (#RGB or #RRGGBB) → RGB interpolation
     * - Float numbers → direct interpolation
     * - everything else → piecewise step at t=0.5
     */
    public static String interpolateValue(String a, String b, float t) {
        // Equal strings are returned as they are, whatever their format.
        if (a.equals(b)) return a;

        // Try hex color detection
        if (a.startsWith("#") && b.startsWith("#")) {
            Integer rgbA = parseHexColor(a);
            Integer rgbB = parseHexColor(b);
            if (rgbA != null && rgbB != null) {
                int r = lerpChannel((rgbA >> 16) & 0xFF, (rgbB >> 16) & 0xFF, t);
                int g = lerpChannel((rgbA >> 8) & 0xFF, (rgbB >> 8) & 0xFF, t);
                int bl = lerpChannel(rgbA & 0xFF, rgbB & 0xFF, t);
                // Output is always lowercase #rrggbb, even for #RGB input. Example: #000 to #fff
                // at 0.5 gives #808080.
                return String.format(Locale.ROOT, "#%02x%02x%02x", r, g, bl);
            }
        }

        // Try float interpolation
        try {
            // Values with units such as "10px" fail to parse here and fall through to the step.
            float fa = Float.parseFloat(a.trim());
            float fb = Float.parseFloat(b.trim());
            return String.valueOf(fa + (fb - fa) * t);
        } catch (NumberFormatException ignored) {}

        // Fallback: step at t=0.5
        return t < 0.5f ? a : b;
    }

    private static Integer parseHexColor(String hex) {
        hex = hex.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        try {
            if (hex.length() == 3) {
                // Multiplying by 17 doubles the digit, so "a" becomes 0xaa.
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                return (r << 16) | (g << 8) | b;
            }
            // Lengths other than 3 or 6 give null, and the value is then not treated as a color.
            if (hex.length() == 6) return Integer.parseInt(hex, 16);
        } catch (NumberFormatException ignored) {}
        return null;
    }

    private static int lerpChannel(int a, int b, float t) {
        // Clamped to 0..255 for t outside 0..1.
        return Math.max(0, Math.min(255, Math.round(a + (b - a) * t)));
    }

    private static float[] parseFloatList(String s) {
        if (s == null || s.isBlank()) return new float[0];
        // Trimmed first so the split cannot yield a leading empty token. Tokens that fail to parse
        // become 0.
        String[] parts = s.trim().split("[ ,\\s]+");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { result[i] = Float.parseFloat(parts[i]); } catch (NumberFormatException e) { result[i] = 0; }
        }
        return result;
    }
}
