/*
 * Feeds a synthetic frame through FrameProfiler and PerfCounters. With SHOW_PERF_STATS off nothing
 * is recorded. With it on, phase times are summed, counters accumulate within a frame, and the
 * label comes from a Labeled source. Both the flag and the profiler are static, so restore clears
 * them after every test.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.PerfCounters.Counter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FrameProfilerTest {
    @AfterEach
    void restore() {
        DebugFlags.SHOW_PERF_STATS = false;
        FrameProfiler.reset();
    }

    private static void frame(Object source) {
        FrameProfiler.beginFrame(source);
        // The two RENDER additions sum to 5 ms. Neither the negative COMPILE time nor the -9
        // counter add lowers a value, leaving COMPILE at 0 and DRAW_SUBMIT at 1+4 = 5.
        FrameProfiler.addPhaseNanos(Phase.RENDER, 3_000_000L);
        FrameProfiler.addPhaseNanos(Phase.RENDER, 2_000_000L);
        FrameProfiler.addPhaseNanos(Phase.COMPILE, -4L);
        PerfCounters.incrementCount(Counter.DRAW_SUBMIT);
        PerfCounters.addCount(Counter.DRAW_SUBMIT, 4L);
        PerfCounters.addCount(Counter.DRAW_SUBMIT, -9L);
        FrameProfiler.endFrame();
    }

    @Test
    void recordsNothingWhileTheFlagIsOff() {
        FrameProfiler.reset();
        frame(this);
        // With the flag off, the frame leaves no window samples, no counter value and no HUD
        // lines.
        assertEquals(0, FrameProfiler.snapshot().windowFrames());
        assertEquals(0L, PerfCounters.getLast(Counter.DRAW_SUBMIT));
        assertEquals(0, FrameProfiler.getHudLines().length);
    }

    @Test
    void collectsPhasesCountersAndLabelWhileOn() {
        DebugFlags.SHOW_PERF_STATS = true;
        FrameProfiler.reset();
        // The lambda cast to Labeled supplies the snapshot's label.
        frame((Labeled) () -> "scene-a");
        // a second endFrame without a beginFrame is ignored
        FrameProfiler.endFrame();

        PerfSnapshot s = FrameProfiler.snapshot();
        assertEquals("scene-a", s.label());
        assertEquals(1, s.windowFrames());
        assertEquals(5_000_000L, s.phases().get(Phase.RENDER).p50Nanos());
        assertEquals(0L, s.phases().get(Phase.COMPILE).p50Nanos());
        assertEquals(5L, PerfCounters.getLast(Counter.DRAW_SUBMIT));
        assertEquals(2, FrameProfiler.getHudLines().length);

        // counters restart with each frame
        FrameProfiler.beginFrame(null);
        FrameProfiler.endFrame();
        // A null source gives the label "?". The new frame made no DRAW_SUBMIT calls, so its last
        // value is 0.
        assertEquals("?", FrameProfiler.snapshot().label());
        assertEquals(0L, PerfCounters.getLast(Counter.DRAW_SUBMIT));
    }
}
