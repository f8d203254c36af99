package com.ixleria.internal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the video starts (surface creation drives the native browser) one at a time, in the order they were
 * submitted, on one daemon thread.
 *
 * <ul>
 *   <li>A start submitted while one with the same key still waits replaces it, keeping its place
 *       (coalesced): the latest request is the one that runs.</li>
 *   <li>At most {@link #MAX_PENDING} starts wait; a start beyond that is rejected ({@code false}).</li>
 *   <li>{@link #cancelPending()} drops every start still waiting (cancelled); a running one finishes.</li>
 * </ul>
 */
public final class SerialTaskQueue {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    /** One waiting start per video session (VideoCounters keeps 16). */
    static final int MAX_PENDING = 16;

    private static final SerialTaskQueue INSTANCE = new SerialTaskQueue();

    /**
     * A single thread means starts never overlap. As a daemon it does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Manta-Video-Start");
        t.setDaemon(true);
        return t;
    });

    /** Waiting starts by key, in run order. Guarded by {@code this}. */
    private final LinkedHashMap<String, Runnable> pending = new LinkedHashMap<>();
    private int active;
    private long submitted;
    private long coalesced;
    private long rejected;
    private long cancelled;

    SerialTaskQueue() {
    }

    public static SerialTaskQueue instance() {
        return INSTANCE;
    }

    /**
     * Queues {@code task} under {@code key}.
     *
     * @return {@code true} if it will run (queued, or replacing the waiting start of the same key);
     *         {@code false} if the queue is full
     */
    public synchronized boolean submit(String key, Runnable task) {
        submitted++;
        if (pending.containsKey(key)) {
            // Replacing an existing key keeps its LinkedHashMap position, and no extra runNext is
            // scheduled because one is already owed.
            pending.put(key, task);
            coalesced++;
            return true;
        }
        // The cap applies only to new keys; replacing a waiting start still succeeds when the
        // queue is full.
        if (pending.size() >= MAX_PENDING) {
            rejected++;
            return false;
        }
        pending.put(key, task);
        // runNext takes the oldest entry, not necessarily this one. After a cancel, a leftover
        // call may run a later submission early; the call scheduled for that submission then finds
        // the map empty.
        worker.execute(this::runNext);
        return true;
    }

    /** Runs the oldest waiting start; each accepted new key schedules one call. */
    private void runNext() {
        Runnable task;
        // The task is removed and counted under the lock but run outside it, so submit and cancel
        // are not blocked during a start.
        synchronized (this) {
            Iterator<Map.Entry<String, Runnable>> it = pending.entrySet().iterator();
            if (!it.hasNext()) return; // cancelled meanwhile
            task = it.next().getValue();
            it.remove();
            active++;
        }
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.warn("video start task threw {}: {}", e.getClass().getSimpleName(), e.getMessage());
        } finally {
            synchronized (this) {
                // Running in finally keeps the active count correct even when the task throws.
                active--;
            }
        }
    }

    /** Drops every waiting start. @return how many were dropped */
    public synchronized int cancelPending() {
        // A start that is already running is not affected; runNext calls already scheduled become
        // no-ops.
        int n = pending.size();
        pending.clear();
        cancelled += n;
        return n;
    }

    public synchronized int queueDepth() {
        return pending.size();
    }

    public synchronized int active() {
        return active;
    }

    /** Every {@link #submit} call, whatever became of it. */
    public synchronized long submitted() {
        return submitted;
    }

    public synchronized long coalesced() {
        return coalesced;
    }

    public synchronized long rejected() {
        return rejected;
    }

    public synchronized long cancelled() {
        return cancelled;
    }
}
