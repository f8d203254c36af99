/*
 * Tests the static frame clock. Nested beginFrame calls share the outermost frame's instant,
 * freeze pins the time, and gatingProgress maps elapsed time to a value from 0 to 1.
 * FrameClockScope opens manual frames, freezes the clock once and restores the earlier freeze on
 * close. Snapshot deltas are measured between successive manual frames. cleanUp runs before and
 * after every test, so static state from one test cannot reach another.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FrameClock, FrameClockScope and FrameClockSnapshot. */
class FrameClockTest {

    /**
     * One second in nanoseconds, the base instant for the manual frames.
     */
    private static final long T0 = 1_000_000_000L;

    @BeforeEach
    @AfterEach
    void cleanUp() {
        FrameClockScope.resetForTest();
        FrameClock.unfreeze();
        FrameClock.resetForTest();
    }

    private static long deltaOfFrameAt(long nanos) {
        // Each call opens and closes one frame. The delta it returns is measured from the previous
        // call's frame, so the four calls in the delta test depend on their order.
        try (FrameClockScope ignored = FrameClockScope.openManual(nanos)) {
            return FrameClockScope.current().deltaNanos();
        }
    }

    @Test
    void nestedFramesShareTheOutermostInstant() throws InterruptedException {
        FrameClock.beginFrame();
        long t = FrameClock.nanos();
        // The wall clock moves on, but the nested beginFrame still reports the same t.
        Thread.sleep(2);
        FrameClock.beginFrame();
        assertEquals(t, FrameClock.nanos());
        // Progress is the elapsed time over the length: 500 of 1000 gives 0.5.
        assertEquals(0.5f, FrameClock.gatingProgress(t - 500, 1000f));
        assertEquals(1f, FrameClock.gatingProgress(t - 5000, 1000f)); // clamped
        assertEquals(1f, FrameClock.gatingProgress(t, 0f));           // zero length
        FrameClock.endFrame();
        FrameClock.endFrame();
        FrameClock.endFrame(); // unbalanced end is ignored
        assertEquals(0, FrameClock.depth());
        // Once every frame has ended, nanos reads the live clock again.
        assertTrue(FrameClock.nanos() > t); // back on the wall clock
        FrameClock.freeze(t);
        assertEquals(1f, FrameClock.gatingProgress(t, 1e9f)); // frozen gates complete at once
    }

    @Test
    void outermostScopeFreezesOnceAndRestoresOnClose() {
        FrameClock.freeze(42L);
        // Not in a try block, so the test can close it twice.
        FrameClockScope outer = FrameClockScope.openManual(T0);
        try (FrameClockScope inner = FrameClockScope.openManual(T0 + 999)) {
            assertEquals(2, FrameClockScope.depth());
            // The outermost scope fixed T0; the inner scope's T0 + 999 is not used.
            assertEquals(T0, FrameClock.nanos());
        }
        assertEquals(T0, FrameClockScope.current().nowNanos());
        outer.close();
        outer.close(); // extra close is ignored
        assertNull(FrameClockScope.current());
        // Closing the outer scope brings back the freeze that was set before it (42) rather than
        // unfreezing the clock.
        assertEquals(42L, FrameClock.nanos());
        assertEquals(0, FrameClock.depth());
    }

    @Test
    void deltasAreMeasuredBetweenFramesAndCapped() {
        assertEquals(0L, deltaOfFrameAt(T0)); // no previous frame
        // 16 ms after the previous frame.
        assertEquals(16_000_000L, deltaOfFrameAt(T0 + 16_000_000L));
        // A 5 s gap is capped at MAX_DELTA_NANOS.
        assertEquals(FrameClockSnapshot.MAX_DELTA_NANOS, deltaOfFrameAt(T0 + 5_000_000_000L));
        assertEquals(0L, deltaOfFrameAt(T0)); // time going backwards gives no negative step
    }
}
