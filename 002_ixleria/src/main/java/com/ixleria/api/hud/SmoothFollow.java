package com.ixleria.api.hud;

import com.ixleria.internal.FrameClock;

import net.minecraft.core.BlockPos;

/**
 * Exponential-decay lerp driver — used by overlays that need a position
 * that smoothly chases a discrete target.
 *
 * <p>{@link #update(BlockPos)} returns the current eased position,
 * rounded to integer coordinates.
 */
public final class SmoothFollow {
    public static final float DEFAULT_LERP_SPEED = 12f;

    private final float lerpSpeed;
    private double x;
    private double y;
    private double z;
    private boolean initialized;
    private long lastNano = FrameClock.currentNanos();

    public SmoothFollow() {
        this(DEFAULT_LERP_SPEED);
    }

    public SmoothFollow(float lerpSpeed) {
        this.lerpSpeed = lerpSpeed;
    }

    /** Reset to uninitialized; the next {@code update} snaps to target. */
    public void reset() {
        initialized = false;
    }

    /**
     * Step the eased anchor toward {@code target} by the elapsed delta
     * and return the rounded BlockPos. Caps {@code delta} at 100 ms so a
     * frame stall doesn't blow the lerp past the target.
     */
    public BlockPos update(BlockPos target) {
        long now = FrameClock.currentNanos();
        float delta = (now - lastNano) / 1_000_000_000.0f;
        lastNano = now;
        delta = Math.min(delta, 0.1f);

        double tx = target.getX();
        double ty = target.getY();
        double tz = target.getZ();

        if (!initialized) {
            x = tx;
            y = ty;
            z = tz;
            initialized = true;
        } else {
            float t = 1.0f - (float) Math.exp(-lerpSpeed * delta);
            x += (tx - x) * t;
            y += (ty - y) * t;
            z += (tz - z) * t;
        }
        return new BlockPos((int) Math.round(x), (int) Math.round(y), (int) Math.round(z));
    }
}
