/*
 * Integrates a damped spring toward a target in fixed substeps and judges when it has come to
 * rest. advance returns a new {value, velocity} pair for the caller to store and pass back on the
 * next step.
 */
package ralraren.mcss3.anim;

public record Spring(float stiffness, float damping, float restDelta, float restSpeed) {

    public static final float SUBSTEP_SECONDS = 1f / 240f;
    public static final float MAX_ADVANCE_SECONDS = 0.25f;

    /**
     * Invalid inputs fall back to the standard preset's values; a damping of exactly 0 is kept,
     * giving an undamped spring.
     */
    public Spring {
        if (stiffness <= 0f) stiffness = 170f;
        if (damping < 0f) damping = 26f;
        if (restDelta <= 0f) restDelta = 0.01f;
        if (restSpeed <= 0f) restSpeed = 0.05f;
    }

    public static Spring standard() { return new Spring(170f, 26f, 0.01f, 0.05f); }

    public static Spring smooth() { return new Spring(170f, 30f, 0.01f, 0.05f); }

    public static Spring bouncy() { return new Spring(200f, 14f, 0.01f, 0.05f); }

    public float[] advance(final float value, final float velocity, final float target, final float deltaSeconds) {
        // The negated test also rejects NaN, returning the inputs unchanged.
        if (!(deltaSeconds > 0f)) return new float[] { value, velocity };
        // Capping the span bounds the work after a long stall: 0.25 s at 240 Hz is at most 60
        // substeps.
        final float span = Math.min(deltaSeconds, MAX_ADVANCE_SECONDS);
        float v = value;
        float velo = velocity;
        float remaining = span;
        while (remaining > 0f) {
            final float step = Math.min(SUBSTEP_SECONDS, remaining);
            remaining -= step;
            final float acceleration = (-stiffness * (v - target)) - (damping * velo);
            // Velocity is updated before position, so the position step uses the new velocity.
            velo += acceleration * step;
            v += velo * step;
        }
        return new float[] { v, velo };
    }

    public boolean isSettled(final float value, final float velocity, final float target) {
        // Both distance and speed must be within their thresholds.
        return Math.abs(value - target) <= restDelta && Math.abs(velocity) <= restSpeed;
    }
}
