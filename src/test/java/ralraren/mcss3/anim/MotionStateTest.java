/*
 * Tests the per-frame bookkeeping that tells settled frames from active ones and counts work done
 * while nothing moves. The counters are static, so they are reset both before and after each test.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MotionStateTest {

    @BeforeEach
    @AfterEach
    void reset() {
        MotionState.resetForTest();
    }

    /**
     * Wraps the given work in one frameBegin/frameEnd pair, so each call lands inside a single
     * frame.
     */
    private static void frame(Runnable... work) {
        MotionState.frameBegin();
        for (Runnable r : work) r.run();
        MotionState.frameEnd();
    }

    @Test
    void framesAreSettledOnlyWithoutActivityAndIdleWorkIsALeak() {
        frame(MotionState::advanced); // settled -> settled with work: a leak
        assertTrue(MotionState.isSettled());
        frame(MotionState::svgAnimActive, MotionState::advanced, MotionState::redrawRequested);
        assertFalse(MotionState.isSettled());
        // This third frame is settled, yet its advance and redraw are not tallied as a leak
        // because the frame before it was active; settledFrames still counts it along with the
        // first.
        frame(MotionState::advanced, MotionState::redrawRequested); // last step after motion: no leak
        assertEquals(2, MotionState.settledFrames());
        assertEquals(1, MotionState.activeFrames());
        assertEquals(1, MotionState.advancesWhileSettled());
        assertEquals(0, MotionState.redrawsWhileSettled());
        assertEquals(3, MotionState.advancesTotal());
        assertEquals(1, MotionState.lastAdvances());
    }

    @Test
    void tierWorkIsTalliedPerFrameAndInTotal() {
        frame(() -> MotionState.tierWork(MotionProperty.WIDTH.tier()),
                () -> MotionState.tierWork(MotionProperty.OPACITY.tier()), () -> MotionState.tierWork(null));
        frame(() -> MotionState.tierWork(MotionProperty.COLOR.tier()));
        // The last-frame counters read only the COLOR frame, so the first frame's work shows up
        // only in the totals.
        assertEquals(1, MotionState.lastPaints());
        assertEquals(0, MotionState.lastLayouts());
        assertEquals(1, MotionState.compositesTotal());
        assertEquals(1, MotionState.layoutsTotal());
    }
}
