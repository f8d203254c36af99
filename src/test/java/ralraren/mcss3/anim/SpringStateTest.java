/*
 * Tests the spring parameters and the stateful spring stepped by the frozen frame clock, including
 * how its steps reach the motion counters. Clock and counters are both global, so the after-each
 * hook unfreezes and resets them.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpringStateTest {

    private static final long FRAME = 16_000_000L;

    @AfterEach
    void cleanUp() {
        FrameClock.unfreeze();
        MotionState.resetForTest();
    }

    @Test
    void specReplacesInvalidParametersAndBoundsOneAdvance() {
        assertEquals(Spring.standard(), new Spring(0f, -1f, 0f, -3f));
        Spring s = Spring.standard();
        // A NaN step returns position and velocity unchanged.
        assertArrayEquals(new float[] {3f, 1f}, s.advance(3f, 1f, 0f, Float.NaN));
        // Steps longer than MAX_ADVANCE_SECONDS are clamped, so a 10 s step equals one step of the
        // maximum length.
        assertArrayEquals(s.advance(0f, 0f, 1f, Spring.MAX_ADVANCE_SECONDS), s.advance(0f, 0f, 1f, 10f));
        // With target 1, settling needs both a small offset and a small speed; a speed of 0.06 or
        // an offset of 0.02 is too much.
        assertTrue(s.isSettled(1.005f, 0.04f, 1f));
        assertFalse(s.isSettled(1.005f, 0.06f, 1f));
        assertFalse(s.isSettled(1.02f, 0f, 1f));
    }

    @Test
    void stateStepsByClockTimeAndSettlesExactlyOnTarget() {
        long now = 1_000_000_000L;
        FrameClock.freeze(now);
        MotionState.resetForTest();
        SpringState s = new SpringState(Spring.standard(), 0f);
        s.retarget(100f);
        assertEquals(0f, s.advance()); // no time has passed
        FrameClock.freeze(now += FRAME);
        MotionState.frameBegin();
        float v = s.advance();
        MotionState.frameEnd();
        assertTrue(v > 0f && v < 100f, "moved part way: " + v);
        assertEquals(1, MotionState.lastActiveTransitions());
        // The 500-frame cap stops a spring that never settles from looping forever; the assertions
        // below then catch it.
        for (int i = 0; i < 500 && !s.settled(); i++) {
            FrameClock.freeze(now += FRAME);
            s.advance();
        }
        assertEquals(100f, s.value());
        assertEquals(0f, s.velocity());
        // a settled spring does no more work
        FrameClock.freeze(now + FRAME);
        MotionState.frameBegin();
        s.advance();
        MotionState.frameEnd();
        assertEquals(0, MotionState.lastAdvances());
    }
}
