/*
 * Checks HudAnimState's entry and exit timing against FrameClock, which each test freezes or holds
 * for a frame. The @AfterEach unfreezes and resets the clock so that one test's frozen time cannot
 * leak into the next.
 */
package ralraren.tsu.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.FrameClock;

class HudAnimStateTest {

    @AfterEach
    void cleanUp() {
        FrameClock.unfreeze();
        FrameClock.resetForTest();
    }

    @Test
    void entryFollowsTheClockAndEasesOut() {
        HudAnimState s = new HudAnimState(1_000L, 1_000L);
        FrameClock.freeze(1_000_000L);
        assertFalse(s.shouldRender()); // never shown
        s.update(true);
        // 500 of the 1,000 entry units have now passed, so entryProgress is 0.5.
        FrameClock.freeze(1_000_500L);
        s.update(true); // still visible: the entry does not restart
        assertEquals(0.5f, s.entryProgress());
        // 0.875 matches a cubic ease-out of the halfway point: 1 - (1 - 0.5)^3.
        assertEquals(0.875f, s.fade(), 1e-6f);
        assertEquals(0f, s.exitProgress());
        s.reset();
        assertFalse(s.shouldRender());
    }

    @Test
    void exitKeepsRenderingUntilItsGateCompletes() {
        // The exit lasts an hour of nanoseconds, so only the frozen clock below can end it.
        HudAnimState s = new HudAnimState(1L, 3_600_000_000_000L);
        FrameClock.beginFrame(); // frame time stands still, so no exit time elapses
        s.update(true);
        s.update(false);
        assertTrue(s.shouldRender());
        assertEquals(1f, s.fade());
        FrameClock.endFrame();
        FrameClock.freeze(1_000_000L); // a frozen clock completes gates at once
        assertFalse(s.shouldRender());
        assertEquals(1f, s.exitProgress());
        assertEquals(0f, s.fade());
    }
}
