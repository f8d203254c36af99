package com.ixleria.internal;

/**
 * A single scalar driven by a {@link SpringSpec}. Time between {@link #advance()} calls is
 * measured from the shared frame clock, and long frames are clamped inside the spec.
 */
public final class SpringAnimator implements InstanceRegistry.Instance {

    private final SpringSpec spec;
    private float value;
    private float velocity;
    private float target;
    private long lastNanos;

    public SpringAnimator(SpringSpec spec, float initialValue) {
        this(spec, initialValue, 0f, initialValue);
    }

    public SpringAnimator(SpringSpec spec, float initialValue, float initialVelocity, float target) {
        this.spec = spec == null ? SpringSpec.standard() : spec;
        this.value = initialValue;
        this.velocity = initialVelocity;
        this.target = target;
        this.lastNanos = FrameClock.currentNanos();
    }

    /** Retarget without disturbing momentum (velocity is preserved across retargets). */
    public void setTarget(float target) {
        this.target = target;
    }

    /**
     * Advances by time since the last call (clamped inside the spec) and returns the new value.
     * Snaps exactly to target once at rest so callers can rely on {@code value == target} as a
     * completion test.
     */
    public float advance() {
        long now = FrameClock.currentNanos();
        float dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        if (!(dt > 0f)) return value;

        if (spec.isAtRest(value, velocity, target)) {
            value = target;
            velocity = 0f;
            return value;
        }

        FrameHooks.recordAdvance();
        float[] step = spec.step(value, velocity, target, dt);
        value = step[0];
        velocity = step[1];
        if (spec.isAtRest(value, velocity, target)) {
            value = target;
            velocity = 0f;
        } else {
            FrameHooks.recordTransition();
        }
        return value;
    }

    public float getValue() {
        return value;
    }

    public float getVelocity() {
        return velocity;
    }

    public boolean isSettled() {
        return spec.isAtRest(value, velocity, target);
    }
}
