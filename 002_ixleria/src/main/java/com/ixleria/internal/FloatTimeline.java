/*
 * Interpolates a float over time from keyframes, easing each segment with the curve stored on its
 * starting key. The two factories build one- or two-key arrays, and valueAt walks the keys
 * assuming their times ascend.
 */
package com.ixleria.internal;

import com.ixleria.api.anim.Easing;

public final class FloatTimeline {

    public record Keyframe(long atMs, float value, Easing easeToNext) {
    public long getAtMs() {
    return atMs;
    }
    public float getValue() {
    return value;
    }
    public Easing getEaseToNext() {
    return easeToNext;
    }
    }

    private final Keyframe[] keys;

    private FloatTimeline(Keyframe[] keys) {
        this.keys = keys;
    }

    public static FloatTimeline constant(float value) {
        // A lone key never eases toward a successor, so its easing stays null.
        return new FloatTimeline(new Keyframe[] { new Keyframe(0L, value, null) });
    }

    public static FloatTimeline between(float from, float to, long durationMs, Easing easing) {
        // Equal end points would interpolate to the same value throughout, so a constant timeline
        // is returned instead.
        if (from == to) {
            return constant(from);
        }
        return new FloatTimeline(new Keyframe[] {
                new Keyframe(0L, from, easing),
                new Keyframe(durationMs, to, null)
        });
    }

    public float valueAt(long elapsedMs) {
        Keyframe first = keys[0];
        // Times at or before the first key, and single-key timelines, hold the first value.
        if (keys.length == 1 || elapsedMs <= first.getAtMs()) {
            return first.getValue();
        }
        Keyframe last = keys[keys.length - 1];
        if (elapsedMs >= last.getAtMs()) {
            return last.getValue();
        }
        for (int i = 1; i < keys.length; i++) {
            Keyframe next = keys[i];
            if (elapsedMs < next.getAtMs()) {
                Keyframe prev = keys[i - 1];
                long span = next.getAtMs() - prev.getAtMs();
                // For keys (0 ms, 10) and (200 ms, 30), 50 ms gives frac 0.25 and, without easing,
                // 10 + 20 × 0.25 = 15; a zero-length span jumps straight to the next value.
                float frac = span <= 0 ? 1f : (float) (elapsedMs - prev.getAtMs()) / span;
                // Counted only when a value is actually interpolated, not for clamped or constant
                // reads.
                AnimationStats.recordAdvance();
                Easing e = prev.getEaseToNext();
                float eased = e == null ? frac : e.apply(frac);
                return prev.getValue() + (next.getValue() - prev.getValue()) * eased;
            }
        }
        return last.getValue();
    }

    public long endTime() {
        return keys[keys.length - 1].getAtMs();
    }
}
