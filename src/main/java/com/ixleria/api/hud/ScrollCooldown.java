package com.ixleria.api.hud;

/**
 * Per-screen scroll cooldown — rejects scroll events that land within
 * {@code cooldownNanos} of the last accepted scroll.
 *
 * <p>Default {@value #DEFAULT_NS} ns ≈ 180 ms. Per-screen instances
 * (not static) so two overlays can have independent cooldowns.
 */
public final class ScrollCooldown {
    /** 180 ms. */
    public static final long DEFAULT_NS = 180_000_000L;

    private final long cooldownNanos;
    private long lastAcceptNano = 0L;

    public ScrollCooldown() {
        this(DEFAULT_NS);
    }

    /**
     * A cooldown of 0 accepts every scroll.
     */
    public ScrollCooldown(long cooldownNanos) {
        this.cooldownNanos = cooldownNanos;
    }

    /**
     * @return {@code true} when the scroll is accepted (and the cooldown
     *         timestamp has been advanced); {@code false} when still
     *         within the cooldown window.
     */
    public boolean tryAccept() {
        long now = System.nanoTime();
        // Compared as a difference because nanoTime readings only mean something relative to each
        // other. With the default, a scroll 100 ms after the last accepted one is rejected; 200 ms
        // later it is accepted. Rejections don't move the timestamp.
        if (now - lastAcceptNano < cooldownNanos) {
            return false;
        }
        lastAcceptNano = now;
        return true;
    }
}
