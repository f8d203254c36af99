package com.ixleria.internal;

/**
 * The video starts as the diagnostics see them (the perf report, the debug overlay, closing the wiki): the
 * counters of the {@link SerialTaskQueue} that runs them, and dropping the starts still waiting.
 */
public final class VideoSessionInfo {
    /**
     * Built once at class load over SerialTaskQueue.instance(), so current() and getInstance()
     * always return this same object.
     */
    private static final VideoSessionInfo INSTANCE = new VideoSessionInfo(SerialTaskQueue.instance());

    private final SerialTaskQueue queue;

    /**
     * Package-private, so the queue can be passed in directly; the shared instance uses the
     * process-wide queue.
     */
    VideoSessionInfo(SerialTaskQueue queue) {
        this.queue = queue;
    }

    public static VideoSessionInfo current() {
        return INSTANCE;
    }

    public static VideoSessionInfo getInstance() {
        return INSTANCE;
    }

    public int queueDepth() {
        return queue.queueDepth();
    }

    public int active() {
        return queue.active();
    }

    public long submitted() {
        return queue.submitted();
    }

    public long coalesced() {
        return queue.coalesced();
    }

    public long rejected() {
        return queue.rejected();
    }

    public long cancelled() {
        return queue.cancelled();
    }

    /** Drops the starts still waiting; a start already running finishes. */
    public void closeAll() {
        queue.cancelPending();
    }

    /**
     * Each counter is read separately, so the line is not a single snapshot if starts are queued
     * or finish while it is built.
     */
    public String describe() {
        return String.format("queued=%d active=%d submitted=%d coalesced=%d rejected=%d cancelled=%d",
                queueDepth(), active(), submitted(), coalesced(), rejected(), cancelled());
    }
}
