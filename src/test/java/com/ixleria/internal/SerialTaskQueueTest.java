/*
 * Both tests first park the queue's single worker on a blocker task held by a latch. Later
 * submissions then pile up, and their counters can be read before anything runs; opening the latch
 * lets the worker drain them. The first test checks run order, replacement by key and
 * one-at-a-time execution. The second fills the queue to MAX_PENDING, checks the refusal and
 * cancels the waiting tasks through a VideoSessionInfo built over the same queue.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** The video starts: one at a time in order, a repeated start replaces the waiting one, a full queue refuses. */
class SerialTaskQueueTest {

    /** Occupies the queue's worker until {@code release} opens; returns once it runs. */
    private static void block(SerialTaskQueue queue, CountDownLatch release) throws InterruptedException {
        // The blocker counts this down once the worker has picked it up, so the caller knows the
        // worker is busy before it submits anything else.
        CountDownLatch started = new CountDownLatch(1);
        assertTrue(queue.submit("blocker", () -> {
            started.countDown();
            try {
                // The wait is bounded, so a failed test cannot hold the worker forever.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }));
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    @Test
    void runsOneAtATimeInSubmissionOrderAndCoalescesAWaitingKey() throws Exception {
        SerialTaskQueue queue = new SerialTaskQueue();
        CountDownLatch release = new CountDownLatch(1);
        block(queue, release);

        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(3);
        for (String name : new String[] {"a1", "b", "a2", "c"}) {
            // The key is the first letter, so "a1" and "a2" share key "a".
            String key = name.substring(0, 1);
            assertTrue(queue.submit(key, () -> {
                // Keeps the largest count of tasks seen running at the same moment; it stays at 1
                // only if no two tasks ever overlap.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                ran.add(name);
                running.decrementAndGet();
                done.countDown();
            }));
        }
        // Four submits leave three waiting, because "a2" replaced "a1"; the blocker is the one
        // active task.
        assertEquals(3, queue.queueDepth());
        assertEquals(1, queue.active());
        assertEquals(1, queue.coalesced());

        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // a2 replaced a1 and kept its place ahead of b
        assertEquals(List.of("a2", "b", "c"), ran);
        assertEquals(1, maxRunning.get());
        // Every accepted submit is counted, including the blocker and the replaced one: 1 + 4 = 5.
        assertEquals(5, queue.submitted());
    }

    @Test
    void refusesBeyondTheBoundAndDropsWaitingStartsOnCloseAll() throws Exception {
        SerialTaskQueue queue = new SerialTaskQueue();
        VideoSessionInfo info = new VideoSessionInfo(queue);
        CountDownLatch release = new CountDownLatch(1);
        block(queue, release);

        AtomicInteger ran = new AtomicInteger();
        // The blocker still holds the worker, so none of these start and the queue reaches its
        // bound.
        for (int i = 0; i < SerialTaskQueue.MAX_PENDING; i++) {
            assertTrue(queue.submit("v" + i, ran::incrementAndGet));
        }
        assertFalse(queue.submit("one-too-many", ran::incrementAndGet));
        // The refused submit shows up in the info view's counter.
        assertEquals(1, info.rejected());

        // Only the MAX_PENDING waiting tasks are cancelled; the running blocker is not counted
        // among them.
        info.closeAll();
        assertEquals(SerialTaskQueue.MAX_PENDING, info.cancelled());
        assertEquals(0, info.queueDepth());
        release.countDown();

        CountDownLatch after = new CountDownLatch(1);
        // The queue still accepts work after closeAll. Once "later" has run, the worker has passed
        // every earlier slot, so ran staying at 0 shows that no cancelled task ran.
        assertTrue(queue.submit("later", after::countDown));
        assertTrue(after.await(5, TimeUnit.SECONDS));
        assertEquals(0, ran.get());
        assertTrue(info.describe().contains("rejected=1 cancelled=" + SerialTaskQueue.MAX_PENDING), info.describe());
    }
}
