package ralraren.mcss3.anim;

/**
 * A mutable spring stepped by wall-clock time between {@link #advance()} calls, using the {@link Spring} spec.
 * Settles EXACTLY at the target.
 */
public final class SpringState implements MotionGraph.Instance {

    private final Spring spec;
    private float value;
    private float velocity;
    private float target;
    private long lastNanos;

    public SpringState(final Spring spec, final float initial) {
        // Starts at rest on its target, so it stays settled until retarget() is called.
        this(spec, initial, 0f, initial);
    }

    public SpringState(final Spring spec, final float value, final float velocity, final float target) {
        this.spec = spec == null ? Spring.standard() : spec;
        this.value = value;
        this.velocity = velocity;
        this.target = target;
        // The first advance() steps through the time elapsed since construction.
        this.lastNanos = FrameClock.nanos();
    }

    /** A spring at rest needs no repaints. */
    @Override
    public boolean settled() { return isSettled(); }

    /** Swap the target, keeping the current value and velocity. */
    public void retarget(final float newTarget) { this.target = newTarget; }

    /** Step forward by wall-clock time since the last call. Settles EXACTLY at the target. */
    public float advance() {
        final long now = FrameClock.nanos();
        final float dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // Also covers two calls at the same clock reading: nothing moves, and lastNanos stays
        // current.
        if (dt <= 0f) return value;
        // Checked before stepping so an already-settled spring snaps without calling
        // MotionState.advanced().
        if (spec.isSettled(value, velocity, target)) {
            value = target;
            velocity = 0f;
            return value;
        }
        MotionState.advanced(); // tripwire: a real spring step ran (settled springs return above)
        final float[] next = spec.advance(value, velocity, target, dt);
        value = next[0];
        velocity = next[1];
        // Snapping on settle stops a residual within restDelta from lingering. transitionActive()
        // is published only while the spring is still moving, so the settling frame counts as
        // settled.
        if (spec.isSettled(value, velocity, target)) {
            value = target;
            velocity = 0f;
        } else {
            MotionState.transitionActive();
        }
        return value;
    }

    public float value() { return value; }
    public float velocity() { return velocity; }
    public float target() { return target; }
    public boolean isSettled() { return spec.isSettled(value, velocity, target); }

    /** Snap to the target (instant completion). */
    public void snapToTarget() {
        value = target;
        // Touches neither lastNanos nor MotionState.
        velocity = 0f;
    }
}
