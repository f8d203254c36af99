package com.ixleria.internal;

/**
 * Damped mass-spring parameters: the restoring force is {@code -stiffness * (value - target)}
 * and the damping force is {@code -damping * velocity}. Invalid parameters fall back to the
 * standard values.
 */
public record SpringSpec(float stiffness,
                         float damping,
                         float restDelta,
                         float restSpeed) {

    /** Substep cap so a long frame pause can't blow up the explicit integrator. */
    public static final float SUBSTEP_SECONDS = 1f / 240f;
    /** Cap on a single advance so a long stall can't snap the spring. */
    public static final float MAX_ADVANCE_SECONDS = 0.25f;

    public SpringSpec {
        if (stiffness <= 0f) stiffness = 170f;
        if (damping < 0f) damping = 26f;
        if (restDelta <= 0f) restDelta = 0.01f;
        if (restSpeed <= 0f) restSpeed = 0.05f;
    }

    public static SpringSpec standard() {
        return new SpringSpec(170f, 26f, 0.01f, 0.05f);
    }

    public static SpringSpec bouncy() {
        return new SpringSpec(170f, 30f, 0.01f, 0.05f);
    }

    /**
     * Advances {@code value}/{@code velocity} toward {@code target} by {@code dt} seconds, using
     * semi-implicit Euler subintegration. Long frames are split into
     * {@link #SUBSTEP_SECONDS} slices and capped at {@link #MAX_ADVANCE_SECONDS} total.
     *
     * @return {@code {value, velocity}}
     */
    public float[] step(float value, float velocity, float target, float dt) {
        if (!(dt > 0f)) {
            return new float[]{value, velocity};
        }

        float remaining = Math.min(dt, MAX_ADVANCE_SECONDS);
        float currentValue = value;
        float currentVelocity = velocity;

        while (remaining > 0f) {
            float slice = Math.min(SUBSTEP_SECONDS, remaining);
            remaining -= slice;

            // Velocity is updated first, then the value moves with the new velocity.
            float deltaToTarget = currentValue - target;
            float acceleration = -stiffness * deltaToTarget - damping * currentVelocity;
            currentVelocity += acceleration * slice;
            currentValue += currentVelocity * slice;
        }

        return new float[]{currentValue, currentVelocity};
    }

    /** True once the spring is within rest thresholds of the target. */
    public boolean isAtRest(float value, float velocity, float target) {
        return Math.abs(value - target) <= restDelta && Math.abs(velocity) <= restSpeed;
    }
}
