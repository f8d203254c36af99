/*
 * Checks FrameTimeRing, a fixed-capacity ring of frames, each holding per-phase times, per-phase
 * allocations and a total allocation. A snapshot takes nearest-rank percentiles over the retained
 * frames and counts hitches above a threshold. It uses -1 for anything unknown or empty.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FrameTimeRingTest {
    @Test
    void keepsTheNewestFramesAndUsesNearestRankPercentiles() {
        // Capacity 4 with six frames added, so the first two are overwritten.
        FrameTimeRing ring = new FrameTimeRing(4);
        for (int i = 1; i <= 6; i++) {
            long[] nanos = new long[Phase.COUNT];
            long[] alloc = new long[Phase.COUNT];
            nanos[Phase.FRAME.ordinal()] = i * 10L;
            nanos[Phase.RENDER.ordinal()] = -1L;
            alloc[Phase.RENDER.ordinal()] = i * 100L;
            alloc[Phase.TEXT.ordinal()] = -9L;
            ring.addFrame(nanos, alloc, i * 1000L);
        }
        // With a 45 ns threshold, the retained FRAME times 50 and 60 exceed it, giving 2 hitches.
        // totalFrames still counts all six.
        PerfSnapshot s = ring.snapshot("x", 45L);
        assertEquals(4, s.windowFrames());
        assertEquals(6, s.totalFrames());
        assertEquals(2, s.hitchCount());
        // retained FRAME samples 30, 40, 50, 60; negative phase times are stored as 0
        assertEquals(new PerfSnapshot.PhaseStats(40, 60, 60, 60), s.phases().get(Phase.FRAME));
        assertEquals(new PerfSnapshot.PhaseStats(0, 0, 0, 0), s.phases().get(Phase.RENDER));
        assertEquals(400L, s.phaseAllocP50Bytes().get(Phase.RENDER));
        // A negative allocation is treated as unknown and reported as -1, while a negative time
        // was stored as 0.
        assertEquals(-1L, s.phaseAllocP50Bytes().get(Phase.TEXT));
        // Retained totals 3000 to 6000: p50 is the 2nd, 4000, and p95 is the 4th, 6000.
        assertEquals(4000L, s.allocP50Bytes());
        assertEquals(6000L, s.allocP95Bytes());
    }

    @Test
    void treatsMissingAllocationAsUnknownAndEmptyWindowsAsMissing() {
        FrameTimeRing ring = new FrameTimeRing(8);
        // An empty ring reports -1 for every statistic.
        assertEquals(new PerfSnapshot.PhaseStats(-1, -1, -1, -1), ring.snapshot("x", 0).phases().get(Phase.FRAME));
        // short arrays: missing phases are 0 ns / unknown allocation
        ring.addFrame(new long[] {5L}, null, -1L);
        ring.addFrame(new long[] {7L}, new long[] {3L}, 20L);
        PerfSnapshot s = ring.snapshot("x", 0);
        // Only the second frame has a known allocation, so the p50 is 3. Unknown samples are
        // skipped rather than counted as 0.
        assertEquals(3L, s.phaseAllocP50Bytes().get(Phase.FRAME));
        assertEquals(-1L, s.phaseAllocP50Bytes().get(Phase.HUD));
        assertEquals(20L, s.allocP50Bytes());

        ring.reset();
        ring.addFrame(new long[] {1L}, null, -1L);
        s = ring.snapshot("x", 0);
        assertEquals(1, s.totalFrames());
        // reset restarts totalFrames. When only unknown allocations are present, allocSupported is
        // false.
        assertFalse(s.allocSupported());
        // Capacity must be positive.
        assertThrows(IllegalArgumentException.class, () -> new FrameTimeRing(0));
    }
}
