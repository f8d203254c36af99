package ralraren.mcss3.anim;

/**
 * Pausable, seekable, rate-controlled playback. State is stored as an accumulated elapsed PLUS an anchor time:
 * {@link #elapsedNanos(long)} = {@code elapsedNanos + (nowNanos - anchorNanos) * rate} while running. Pause and
 * rate changes bank the elapsed into {@code elapsedNanos} FIRST and then move the anchor to "now".
 */
public final class PlaybackController {
    private long elapsedNanos;
    private long anchorNanos;
    private double rate = 1.0;
    private boolean running;

    /** Start (or resume) playback at {@code nowNanos}. */
    public void play(final long nowNanos) {
        // Without this return, a second play() while running would move the anchor and drop the
        // unbanked span.
        if (running) return;
        this.anchorNanos = nowNanos;
        this.running = true;
    }

    /** Pause at {@code nowNanos}, banking the elapsed so far. */
    public void pause(final long nowNanos) {
        if (!running) return;
        // Banks before clearing running, since elapsedNanos(now) ignores the unbanked span once
        // paused.
        this.elapsedNanos = elapsedNanos(nowNanos);
        this.running = false;
    }

    /** Seek to an absolute {@code elapsed} at {@code nowNanos}. Does not change the running state. */
    public void seek(final long elapsedNanos, final long nowNanos) {
        this.elapsedNanos = elapsedNanos;
        // Re-anchoring restarts the unbanked span at the seek point, whether running or paused;
        // play() sets the anchor again in any case.
        this.anchorNanos = nowNanos;
    }

    /**
     * Set the playback {@code rate} ({@code >0} forward, {@code 0} frozen, {@code <0} reverse) at {@code nowNanos}.
     * Banks the old-rate elapsed first.
     *
     * <p>Non-finite rates are ignored, since they would permanently corrupt the banked elapsed.
     */
    public void setRate(final double rate, final long nowNanos) {
        if (!Double.isFinite(rate)) return;
        // Banking at the old rate first keeps the position continuous. Example: with 1s banked,
        // the anchor at 5s, now at 7s and an old rate of 0.5, 2s is banked, and the new rate
        // applies only from 7s.
        this.elapsedNanos = elapsedNanos(nowNanos);
        this.anchorNanos = nowNanos;
        this.rate = rate;
    }

    /** Restart at zero (paused). */
    public void reset() {
        // The rate is kept across reset.
        this.elapsedNanos = 0L;
        this.anchorNanos = 0L;
        this.running = false;
    }

    /** The current accumulated elapsed at {@code nowNanos}: the banked elapsed, plus the un-banked span
     *  {@code (nowNanos - anchorNanos) * rate} when running. */
    public long elapsedNanos(final long nowNanos) {
        // A negative rate can drive the result below zero; nothing here clamps it.
        return running ? elapsedNanos + (long) ((nowNanos - anchorNanos) * rate) : elapsedNanos;
    }

    public boolean running() { return running; }
    public double rate() { return rate; }
}
