package com.ixleria.api.hud;

import com.ixleria.internal.HintOverlay;

import ralraren.mcss3.anim.FrameClock;

public final class HudTooltipDodge {
    /**
     * Clearance in pixels left between the bottom of the rect and the top of the box.
     */
    public static final int GAP = 4;
    public static final float DEFAULT_LERP_SPEED = 14f;

    private final float lerpSpeed;
    private float shift = 0f;
    private long lastNanos = 0;

    public HudTooltipDodge() {
        this(DEFAULT_LERP_SPEED);
    }

    public HudTooltipDodge(float lerpSpeed) {
        this.lerpSpeed = lerpSpeed;
    }

    /**
     * Static geometry: penetration of a rect by a box.
     *
     * @return the vertical shift that moves the rect above the box with
     *         {@link #GAP} pixels of clearance, or 0 when they don't overlap.
     */
    public static int requiredShift(int rectX, int rectY, int rectW, int rectH, int[] boxBounds) {
        if (boxBounds == null || boxBounds.length < 4) return 0;
        int bx = boxBounds[0];
        int by = boxBounds[1];
        int bw = boxBounds[2];
        int bh = boxBounds[3];
        boolean overlapsX = rectX < bx + bw && bx < rectX + rectW;
        boolean overlapsY = rectY < by + bh && by < rectY + rectH;
        if (overlapsX && overlapsY) {
            // Only reached on overlap, where by is below rectY + rectH, so the result is always at
            // most -5, which moves the rect up. Example: rectY 100, rectH 20, by 110 gives (110 -
            // 4) - 120 = -14.
            return (by - GAP) - (rectY + rectH);
        }
        return 0;
    }

    /** Lerps toward the required shift and returns the current offset. */
    public float update(int rectX, int rectY, int rectW, int rectH) {
        return update(rectX, rectY, rectW, rectH, HintOverlay.getLastBox(), FrameClock.nanos());
    }

    /** Test-injectable variant: explicit bounds + clock. */
    public float update(int rectX, int rectY, int rectW, int rectH, int[] boxBounds, long nowNanos) {
        int required = requiredShift(rectX, rectY, rectW, rectH, boxBounds);

        // A lastNanos of 0 means there is no previous frame, so the first update after
        // construction or reset snaps with no easing.
        if (lastNanos == 0) {
            lastNanos = nowNanos;
            shift = required;
            return shift;
        }
        float dt = (nowNanos - lastNanos) / 1_000_000_000f;
        // Clamped to 0..0.1 s so a stall or a clock going backwards cannot make the offset jump or
        // move away from its target.
        dt = Math.min(0.1f, Math.max(0f, dt));
        lastNanos = nowNanos;

        // Exponential smoothing, so convergence does not depend on frame rate. At speed 14 and 60
        // fps, k = 1 - e^(-14/60), about 0.21 of the remaining gap per frame.
        float k = 1f - (float) Math.exp(-lerpSpeed * dt);
        shift += (required - shift) * k;
        // Snaps within half a pixel so the offset lands exactly on the target.
        if (Math.abs(shift - required) < 0.5f) shift = required;
        return shift;
    }

    public float shift() { return shift; }

    /** Clears the offset and the clock so the next update snaps to the required shift. */
    public void reset() {
        shift = 0f;
        lastNanos = 0;
    }
}
