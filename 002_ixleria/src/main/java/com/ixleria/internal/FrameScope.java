package com.ixleria.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Scope for one frame: begins a {@link FrameClock} frame on enter and ends it on close. Only the
 * outermost scope on a thread records {@link FrameTiming}; nested scopes just begin and end the
 * clock frame. Using try-with-resources guarantees the clock frame is always ended even if
 * rendering throws.
 *
 * <pre>{@code
 * try (FrameScope frame = FrameScope.begin()) {
 *     // frame work: keyed builder scopes, render emits
 * }
 * }</pre>
 */
public final class FrameScope implements AutoCloseable {

    private static final ThreadLocal<FrameTiming> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final AtomicLong FRAME_ID = new AtomicLong();
    private static final ThreadLocal<Long> LAST_NOW = new ThreadLocal<>();
    private final boolean outermost;
    private final boolean froze;
    private final long restoreFrozen;

    private FrameScope(boolean outermost, boolean froze, long restoreFrozen) {
        this.outermost = outermost;
        this.froze = froze;
        this.restoreFrozen = restoreFrozen;
    }

    /** Begins a frame, advancing the clock. Closing it ends the clock frame. */
    public static FrameScope begin() {
        return beginFrozen(Long.MIN_VALUE);
    }

    /** Begins a frame; unless {@code frozenNanos} is {@link Long#MIN_VALUE}, the clock is frozen at that time. */
    private static FrameScope beginFrozen(long frozenNanos) {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        if (depth > 0) {
            FrameClock.beginFrame();
            return new FrameScope(false, false, Long.MIN_VALUE);
        }

        boolean froze = frozenNanos != Long.MIN_VALUE;
        long previousFrozen = Long.MIN_VALUE;
        if (froze) {
            previousFrozen = FrameClock.getFrozenNanos();
            FrameClock.freezeAt(frozenNanos);
        }
        FrameClock.beginFrame();
        long now = FrameClock.currentNanos();
        Long lastBox = LAST_NOW.get();
        long last = (lastBox == null) ? 0 : lastBox;
        long dt = (lastBox == null) ? 0 : Math.max(0, now - last);
        CURRENT.set(new FrameTiming(FRAME_ID.incrementAndGet(), now, dt));
        LAST_NOW.set(now);
        return new FrameScope(true, froze, previousFrozen);
    }

    @Override
    public void close() {
        int depth = DEPTH.get();
        if (depth <= 0) return;
        DEPTH.set(depth - 1);

        FrameClock.endFrame();
        if (outermost && depth - 1 == 0) {
            // Restore the previous freeze state and drop this thread's frame state.
            if (froze) {
                if (restoreFrozen != Long.MIN_VALUE) FrameClock.freezeAt(restoreFrozen);
                else FrameClock.unfreeze();
            }
            CURRENT.remove();
            DEPTH.remove();
        }
    }
}
