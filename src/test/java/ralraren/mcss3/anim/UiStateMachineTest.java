/*
 * Tests the UI state machine, which picks one state from input flags by priority and moves a
 * spring toward the value registered for that state.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;
import static ralraren.mcss3.anim.UiState.*;

import org.junit.jupiter.api.Test;

class UiStateMachineTest {

    @Test
    void applyComposesFlagsByPriorityAndRejectsNoOpTransitions() {
        assertEquals(OPENING, UiState.dominant(null, OPENING));
        assertEquals(IDLE, UiState.dominant(IDLE, null));
        UiStateMachine m = new UiStateMachine(Spring.standard(), null, 0f);
        assertEquals(IDLE, m.state());
        // apply returns whether the state changed; with every flag false it stays IDLE, so the
        // result is false.
        assertFalse(m.apply(false, false, false, false));
        assertTrue(m.apply(false, false, true, true));
        assertEquals(HOVER, m.state());
        // The second flag gives PRESSED over HOVER, and the first flag gives DISABLED, which
        // outranks both.
        m.apply(false, true, true, true);
        assertEquals(PRESSED, m.state());
        m.apply(true, true, true, true);
        assertEquals(DISABLED, m.state());
        m.apply(true, false, false, false, true, false); // opening beats disabled
        assertEquals(OPENING, m.state());
        m.apply(false, false, false, false, true, true); // completing beats opening
        assertEquals(CLOSING, m.state());
        assertFalse(m.transitionTo(null));
        // Moving to the null state, or to the state already held, is refused.
        assertFalse(m.transitionTo(CLOSING));
    }

    @Test
    void transitionsRetargetTheSpring() {
        UiStateMachine m = new UiStateMachine(Spring.standard(), IDLE, 0f).target(HOVER, 1f).target(IDLE, 0.2f);
        m.snap(); // the current state's target applies at once
        assertEquals(0.2f, m.value());
        assertTrue(m.settled());
        m.transitionTo(HOVER);
        assertFalse(m.isSettled());
        m.snap();
        assertEquals(1f, m.value());
        assertFalse(m.settled()); // settled() also requires IDLE
        m.transitionTo(PRESSED); // no target registered: the default
        m.snap();
        assertEquals(0f, m.value());
        // CLOSING has no target, so its default of 0 already matches the value and the transient
        // state counts as settled at once.
        m.transitionTo(CLOSING);
        assertTrue(m.onTransientSettled());
        m.transitionTo(IDLE);
        m.snap();
        assertFalse(m.onTransientSettled());
    }
}
